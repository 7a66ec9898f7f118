/*
 * Part of the device stand-in (see DeviceStandIn): a device it plays, one line of its devices
 * file. Sessions for the device's DID come to serve(); a kind of device ("camera" or "gateway") is a
 * subclass, made by create() from the line's fields: kind, DID, password, then its own.
 */
package standin;

import java.io.IOException;

abstract class Device
{
	final String did, password;

	Device(String[] fields)
	{
		did = fields[1];
		password = fields[2];
	}

	/** Plays the device for one session, until it closes (s.read then throws). */
	abstract void serve(Session s) throws IOException, InterruptedException;

	static Device create(String[] fields)
	{
		if (fields[0].equals("camera"))
			return new Camera(fields);
		if (fields[0].equals("gateway"))
			return new Gateway(fields);
		throw new IllegalArgumentException("unknown kind of device: " + fields[0]);
	}
}
