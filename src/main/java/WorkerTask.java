/**
 * Base Runnable holding a status that starts at -1, volatile running and worker fields, and an
 * empty run.
 */
public abstract class WorkerTask implements Runnable {

	public int status = -1;
	public int tick = 0;
	
	public String name;
	public static int total = 0;

	public volatile boolean running;
	public volatile Thread worker;

	public int getStatus() {
		return status;
	}
	
	public void setStatus(int status) {
		this.status = status;
	}
	
	public void run() {
	}
}
