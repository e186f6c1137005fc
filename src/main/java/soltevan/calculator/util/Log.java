/*
 * Replaces System.out and System.err with auto-flushing PrintStreams over a Tee. The Tee forwards
 * every byte to the previous console stream and to one shared log file. The file is recreated
 * empty on each init, and if it cannot be opened the streams stay unchanged and the error goes to
 * the console.
 */
package soltevan.calculator.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

// copies all that is printed to System.out and System.err into the log file
public class Log {

public static void init()
{
	try {
		OutputStream file = new FileOutputStream(getFile());
		System.setOut(new PrintStream(new Tee(System.out, file), true));
		System.setErr(new PrintStream(new Tee(System.err, file), true));
	}
	catch (IOException e) {
		e.printStackTrace();
	}
}

static File getFile()
{
	return new File(Util.getAppDataDir() + "log.txt");
}

/**
 * Writes to the console first and then to the file. An exception from the console skips the file
 * for that write.
 */
private static class Tee extends OutputStream {

private final OutputStream console;
private final OutputStream file;

Tee(OutputStream console, OutputStream file)
{
	this.console = console;
	this.file = file;
}

@Override
public void write(int b) throws IOException
{
	console.write(b);
	file.write(b);
}

@Override
public void write(byte[] b, int off, int len) throws IOException
{
	console.write(b, off, len);
	file.write(b, off, len);
}

@Override
public void flush() throws IOException
{
	console.flush();
	file.flush();
}

}

}
