package soltevan.etc.oneinstance;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

// lets the first start of a program hear of the later ones, through a loopback port
public class OneInstance {

private static final OneInstance instance = new OneInstance();

private final List<OneInstanceListener> listeners = new ArrayList<OneInstanceListener>();
private ServerSocket server;

public static OneInstance getInstance()
{
	return instance;
}

public void addListener(OneInstanceListener listener)
{
	listeners.add(listener);
}

// true for the first instance; a later one hands its working dir and arguments to the first
// and returns the first's listeners' answer
public boolean register(Class<?> mainClass, String[] args)
{
	int port = 20000 + Math.floorMod(mainClass.getName().hashCode(), 10000);
	try {
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
	}
	catch (IOException e) {
		return sendToFirst(port, args);
	}
	Thread thread = new Thread(this::listen, "OneInstance");
	thread.setDaemon(true);
	thread.start();
	return true;
}

// closes the listening socket, so that a new start becomes the first instance
public void unregister() throws IOException
{
	if (server != null) {
		server.close();
	}
}

private boolean sendToFirst(int port, String[] args)
{
	try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
		DataOutputStream out = new DataOutputStream(socket.getOutputStream());
		out.writeUTF(new File("").getAbsolutePath());
		out.writeInt(args.length);
		for (String arg : args) {
			out.writeUTF(arg);
		}
		out.flush();
		return new DataInputStream(socket.getInputStream()).readBoolean();
	}
	catch (IOException e) {
		System.out.println("No answer from the first instance: " + e);
		return true;
	}
}

private void listen()
{
	while (!server.isClosed()) {
		try (Socket socket = server.accept()) {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			File workingDir = new File(in.readUTF());
			String[] args = new String[in.readInt()];
			for (int i = 0; i < args.length; i++) {
				args[i] = in.readUTF();
			}
			boolean answer = false;
			for (OneInstanceListener listener : listeners) {
				answer |= listener.newInstanceCreated(workingDir, args);
			}
			new DataOutputStream(socket.getOutputStream()).writeBoolean(answer);
		}
		catch (Exception e) {
			if (!server.isClosed()) {
				e.printStackTrace();
			}
		}
	}
}

}
