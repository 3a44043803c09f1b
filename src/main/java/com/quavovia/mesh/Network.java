/*
 * Keeps a TCP connection to serverHost on port 9999 and exchanges length-framed MessagePack
 * strings with it. start() launches four threads: the receive loop, NetSender, IncomingWorker and
 * ServerUpdater. send() queues outgoing bytes, which NetSender writes whenever the socket is up;
 * the receive loop calls netSender.work() after each connect so queued data goes out. Incoming
 * frames are zlib-decompressed when needed and queued. IncomingWorker then decodes each one to a
 * string for listener.handleIncoming. stop() clears isStarted, stops the workers and closes the
 * socket.
 */
package com.quavovia.mesh;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;

import org.msgpack.MessagePack;

public class Network {
	public String serverHost = "server.example";
	
	private InputStream is;
	private OutputStream os;
	private Socket sock;
	final MessagePack msgpack = new MessagePack();
	
	private final NetworkListener listener;
	
	/**
	 * Frames declaring a size of this value or more are not read into a buffer.
	 */
	protected static final int MAX_BUFFER = 200000;
	protected static final long RECONNECT_DELAY = 5000;
	
	public boolean isStarted=false;
	public long totalRX=0;
	public long totalTX;
	
	Runnable receiveThread = new Runnable() {
		public void run() {
			// Each pass connects, sends the pid, reads frames until the connection drops, closes
			// and waits RECONNECT_DELAY; clearing isStarted ends the loop.
			while(isStarted) {
				log("Connecting to server...");
				int marker1=0, marker2=0;
				synchronized(this) {
					try {
						sock=new Socket(InetAddress.getByName(remoteAddress()), 9999);
						sock.setKeepAlive(true);
						sock.setTcpNoDelay(true);
					}
					catch (Exception e) { log("Server not responding."); }
					if(sock!=null && sock.isConnected()) {
						try {
							// The streams are set before netSender.work() so queued outgoing
							// frames can be written to the new connection.
							is=sock.getInputStream();
							os=sock.getOutputStream();
							netSender.work();
							log("Connected.");							
						}
						catch (IOException e) { log("Cannot get input/output streams."); }
					}
				}
				
				// Called after every connection attempt, including a failed one.
				sendPid();
				
				while( sock!=null && sock.isConnected() && !sock.isInputShutdown() ) {
					try {
						int b=is.read();
						if(b!=-1) {
							// Frames start with two marker bytes: BA BE is the normal header and
							// CA FE the high header. Any other byte is skipped, so the loop scans
							// forward to the next marker.
							if(b==186 || b==202) {
								int marker2a=is.read();
								if(marker2a==190 || marker2a==254) {
									// 0xCAFE header carries the upper two length bytes of the next packet
									boolean highHeader=false;
									if(b==202 && marker2a==254) highHeader=true;
									else if(b==186 && marker2a==190) highHeader=false;
									else continue;
									int s1=is.read(), s2=is.read();
									if(highHeader) {
										marker1=s1;
										marker2=s2;
										continue;
									}
									if(s1==-1 || s2==-1) { log("Disconnect"); break; }
									// Example: CA FE 00 01, then BA BE 86 A0, gives size
									// 0x000186A0 = 100000.
									int size=((marker1&0xff)<<24)|((marker2&0xff)<<16)|((s1&0xff)<<8)|((s2&0xff));
									// Reset so the high bytes apply to one frame only.
									marker1=0;
									marker2=0;
									if(size==0) { log("READ ZERO-LENGTH?"); continue; }
									if(size>0 && size<MAX_BUFFER) {
										byte[] ba = new byte[size];
										int ofs=0;
										int totalRead=0;
										do {
											// read may return fewer bytes than asked, so this
											// loops until the frame is full or the stream ends.
											int read=is.read(ba, ofs, size-totalRead);
											if(read<=0) break;
											ofs+=read;
											totalRead+=read;
										} while(totalRead<size);
										totalRX+=2+totalRead;
										// 0x78 0x9C is the standard zlib header for default
										// compression.
										if(ba.length>2 && ba[0]==0x78 && ba[1]==(byte)0x9c) //zlib header
											ba=Zlib.decompress(ba);
										addToIncomingWorkQueue(ba);
									}
								}
							}
						}
						else break;
					} catch(SocketException e) {
						log("Socket closed.");
						break;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if(sock!=null) try { sock.close(); } catch (IOException e) { }
				log("Socket disconnected. Pause.");
				try {
					Thread.sleep(RECONNECT_DELAY);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		};
	};
		
	public Network(NetworkListener listener) {
		this.listener=listener;
	}
	
	
	private void log(String s) {
		System.out.println(s);
	}
	
	public void start() {
		isStarted=true;
		new Thread(receiveThread).start();
		new Thread(netSender).start();
		new Thread(incomingWorker).start();
		new Thread(serverUpdater).start();
	}
	
	public void stop() {
		isStarted=false;
		netSender.stop();
		incomingWorker.stop();
		serverUpdater.stop();
		if(sock!=null && sock.isConnected()) {
			try {
				sock.close();
			} catch (IOException e) { }
		}
	}
		
	NetSender netSender=new NetSender("netSender");
	IncomingWorker incomingWorker=new IncomingWorker("incomingWorker");
	ServerUpdater serverUpdater=new ServerUpdater("serverUpdater");
	
	class NetSender extends Worker {
		public NetSender(String name) {
			super(name);
        }

        private ArrayList<byte[]> queue=new ArrayList<byte[]>();
		
		/**
		 * work() is called outside the lock after the item is added.
		 */
		private void addToQueue(byte[] x) {
			synchronized(queue) {
				queue.add(x);
			}
			netSender.work();
		}
		
		@Override
		public void handler() {
			synchronized(this) {
				// While disconnected nothing is sent, and items wait for the work() call after the
				// next connect.
				if(sock==null || !sock.isConnected() || os==null) return;
				synchronized (queue) {
					// An item is removed only after a successful send; a failure stops the loop
					// and leaves that item at the head for a retry.
					while(!queue.isEmpty() && socketSend(queue.get(0)))
						queue.remove(0);
				}
			}
		}
		
		/**
		 * Writes BA BE CA FE and then a two-byte length holding only the low 16 bits, e.g. 300
		 * bytes gives 01 2C; totalTX counts the payload plus 6.
		 */
		public boolean socketSend(byte[] s) {
			try {
				os.write(186);
				os.write(190);
				os.write(202);
				os.write(254);				
				int hi=(s.length>>8)&0xff;
			    int lo=s.length&0xff;
			    os.write(hi);
			    os.write(lo);
				os.write(s);
				os.flush();
				totalTX+=s.length+6;
				return true;
			} catch (IOException e) {
				log("socketSend unable to send "+s.length+" bytes");
                try {
                    // Closing the socket ends the receive loop's read, which leads to a reconnect.
                    sock.close();
                    sock.shutdownInput();
                    sock.shutdownOutput();
                } catch (IOException e1) { }
                return false;
			}
		}
	}
	
	public void send(byte[] x) {
		netSender.addToQueue(x);
	}
	
	public void send(String s) {
		try {
			// Encoded as a MessagePack string, which IncomingWorker reads back with
			// msgpack.read(x, String.class).
			byte[] ba = msgpack.write(s);
			send(ba);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public String remoteAddress() {
		return serverHost;		
	}
	
	class IncomingWorker extends Worker {		
		public IncomingWorker(String name) {
			super(name);
		}

		@Override
		public void handler() {
			// The size check is made before locking; the queue is then drained under the lock, so
			// addToIncomingWorkQueue waits meanwhile.
			if(incomingWorkQueue.size()>0) {
				synchronized(incomingWorkQueue) {
					while(incomingWorkQueue.size()>0) {
                			byte[] x=incomingWorkQueue.get(0);
						incomingWorkQueue.remove(0);
						// Payloads of 0 or 1 byte are logged and dropped. If decoding fails, the
						// listener receives "".
						if(x.length>1) {
                                String s="";
                                try {
                                        s = msgpack.read(x, String.class);
                                        
                                } catch (IOException e) {
                                e.printStackTrace();
                                }
                                
                                listener.handleIncoming(s);
                                        
							} else
                            log("Strange incoming data: "+x.toString());
					}
				}
			}
		}		
	}
	
	ArrayList<byte[]> incomingWorkQueue=new ArrayList<byte[]>();
	
	private void addToIncomingWorkQueue(byte[] x) {
		synchronized(incomingWorkQueue) {
			incomingWorkQueue.add(x);
		}
		incomingWorker.work();
	}
	
	public void sendPid() {
	    // The pid comes from the listener and is placed between quotes without escaping.
	    BGService.send("{\"pid\": \""+listener.getPid()+"\"}");
	}
    
	class ServerUpdater extends Worker {
		public ServerUpdater(String name) {
			super(name);
		}
		
		@Override
		public void handler() {
			// Pings only while connected, sending "PING" through the normal outgoing queue.
			if(sock==null || !sock.isConnected()) return;
			try {
				byte[] ba = msgpack.write("PING");
				Network.this.send(ba);
			} catch (IOException e) { e.printStackTrace(); }
		}
	}
}
