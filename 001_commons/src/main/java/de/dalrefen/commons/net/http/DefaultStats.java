/*
 * Plain holder of transfer progress: the expected length, a running count of bytes raised by add,
 * and a started flag that started and finished switch on and off.
 */
package de.dalrefen.commons.net.http;

public class DefaultStats implements Stats {
	
	protected volatile long length = 0;
	
	protected volatile int read = 0;
	
	protected volatile boolean started = false;

	@Override
	public long getLength() {
		return length;
	}

	@Override
	public int getRead() {
		return read;
	}

	@Override
	public void setLength(long length) {
		this.length = length;
	}

	@Override
	public void add(int readBytes) {
		this.read += readBytes;
	}

	@Override
	public boolean isStarted() {
		return started;
	}

	@Override
	public void finished() {
		started = false;
	}
	
	@Override
	public void started() {
		started = true;
	}
	
}
