package com.weltarix.sftp.server;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * a thread to create one-one service with a socket client.
 * @see Thread
 */
public class ProcessThread extends Thread
{
	private InputStream is;// input stream of a socket
	private OutputStream os;// output stream of a socket
	private Socket socket;// specific socket to service
	
	private boolean flag = true;// flag to start or stop the cycle of message process

	public ProcessThread(Socket socket) throws IOException 
	{
		this.socket = socket;
		this.is = this.socket.getInputStream();
		this.os = this.socket.getOutputStream();
	}
	
	@Override
	public void run()
	{
		// Each connection gets its own SFTPServer, so no session state is shared between sockets.
		SFTPServer server = new SFTPServer(this.is, this.os);
		try 
		{
			// The flag is checked only between messages, so stopProcess takes effect after the
			// current process() call returns.
			while(this.flag && server.canGoOn())
			{
				server.process();
			}
		} 
		catch ( EOFException e )
		{
			// do not print error to console when a client logs out.
			this.stopProcess();
		}
		catch (Exception e) 
		{
			// skip any error inform to stop server.
			e.printStackTrace();
			this.stopProcess();	
		}
		finally
		{
			server.closeOpenFiles();
			try
			{
				// close io and socket
				this.is.close();
				this.os.close();
			}
			catch (IOException e)
			{
				// do nothing.
			}
			finally
			{
				// The socket is closed in its own finally, so it is closed even if closing a
				// stream throws.
				try
				{
					this.socket.close();
				}
				catch (IOException e)
				{
					// do nothing.
				}
			}
		}
	}

	public void stopProcess()
	{
		this.flag = false;
	}
}
