package com.quavivex.util;

import java.io.File;
import java.io.IOException;

import org.apache.avalon.framework.logger.Logger;
import org.syrimex.config.Configuration;

/**
 * Polls a file's modification time on a daemon thread and hands the file name to the sink each
 * time it changes.
 */
public class PolicyFileWatcher extends Thread
{
	private final TextSink sink;
	private final String fileName;
	private final File file;
	private final long intervalMillis;
	private final Logger logger;
	private long lastModified;

	/**
	 * Starts watching at once; the current state of the file counts as already handed on.
	 */
	public PolicyFileWatcher(final TextSink sink, final String fileName, final long intervalMillis, final Configuration config)
	{
		super("PolicyFileWatcher " + fileName);
		this.sink = sink;
		this.fileName = fileName;
		this.file = new File(fileName);
		this.intervalMillis = intervalMillis;
		this.logger = config.getNamedLogger("quavivex.sec.config");
		// Read before start, so the file as it stands now is not reloaded on the first poll.
		this.lastModified = this.file.lastModified();
		setDaemon(true);
		// Called last, after every field is set, because run reads them at once.
		start();
	}

	public void run()
	{
		while (true)
		{
			try
			{
				Thread.sleep(this.intervalMillis);
			}
			catch (final InterruptedException e)
			{
				return;
			}
			final long modified = this.file.lastModified();
			// Any change counts, backwards too; a deleted file reads as 0 and is handed on.
			if (modified != this.lastModified)
			{
				// Recorded before writing, so a failed reload is retried only after the next
				// change.
				this.lastModified = modified;
				this.logger.info("Reloading " + this.file);
				try
				{
					this.sink.write(this.fileName);
				}
				catch (final IOException | RuntimeException | Error e)
				{
					// Logged and swallowed so that one broken edit does not end the watching.
					this.logger.error("Reloading " + this.file + " failed: " + e);
				}
			}
		}
	}
}
