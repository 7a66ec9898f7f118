/*
 * Every method locks the instance, so one thread can add frames while another takes them. addLast
 * stores a copy of the first len bytes, so the caller may reuse buf, and removeHead returns null
 * when empty. The byte total is an int that removeAll never resets.
 */
package com.velvalia.app02hd;

import java.util.Arrays;
import java.util.LinkedList;

/**
 * A thread-safe queue of received frames. Each entry is a copy of the bytes given; the stream
 * type passed with them is not kept. getTotalReceiveByte counts every byte ever added.
 */
public class FIFO
{
	private final LinkedList<byte[]> list = new LinkedList<byte[]>();
	private int totalReceiveByte = 0;

	public synchronized void addLast(int type, byte[] buf, int len)
	{
		// A len larger than buf pads the copy with zeros; a negative len throws.
		list.addLast(Arrays.copyOf(buf, len));
		totalReceiveByte += len;
	}

	public synchronized byte[] removeHead()
	{
		return list.pollFirst();
	}

	/** Drops up to count of the oldest entries. */
	public synchronized void removeRemainCount(int count)
	{
		for (; count > 0 && !list.isEmpty(); count--)
			list.removeFirst();
	}

	public synchronized void removeAll()
	{
		list.clear();
	}

	public synchronized int getNum()
	{
		return list.size();
	}

	public synchronized boolean isEmpty()
	{
		return list.isEmpty();
	}

	public synchronized int getTotalReceiveByte()
	{
		return totalReceiveByte;
	}
}
