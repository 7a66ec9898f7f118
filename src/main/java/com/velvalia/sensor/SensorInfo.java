/*
 * Holds one sensor's fields as read. It keeps its own copy of the id bytes, so later changes to
 * the caller's array do not show; isEnable is true only when enable is 1.
 */
package com.velvalia.sensor;

/**
 * One sensor record of a camera's sensor list (see Ex_IOCTRLSensorSetup).
 */
public class SensorInfo
{
	public final int index;
	public final byte[] sensorId;
	public final byte enable, type, alarm, nodeId, misc, position;
	public final String name;

	public SensorInfo(int index, byte[] sensorId, byte enable, byte type, byte alarm, byte nodeId, byte misc, byte position, String name)
	{
		this.index = index;
		this.sensorId = sensorId.clone();
		this.enable = enable;
		this.type = type;
		this.alarm = alarm;
		this.nodeId = nodeId;
		this.misc = misc;
		this.position = position;
		this.name = name;
	}

	public boolean isEnable()
	{
		return enable == 0x01;
	}
}
