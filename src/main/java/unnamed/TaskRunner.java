/*
 * Runs a background thread over up to two ImSession slots. Each pass waits on the stored priority
 * value and then polls sessions that are online but not active. The thread stops itself when no
 * session is online or setting 155 is enabled, and startWorker can create it again later.
 */
package unnamed;

public final class TaskRunner {

	public Object[] tasks = new Object[2];
	private BackgroundTask worker;
	private final ResponseListener scheduler;
	private int priority;

	public final void wakeUp() { this.scheduler.setPaused(true); }
	
	/**
	 * True unless some non-null slot holds a session that reports online.
	 */
	public final boolean isIdle() {
		for(int i = 0; i < this.tasks.length; ++i) {
			ImSession s = (ImSession) this.tasks[i];
			if(this.tasks[i] != null && s.isUserOnline(null))
				return false;
		}
		return true;
	}
	
	//adds a new task to the table
	public final boolean addTask(ImSession session) {
		for(int i = 0; i < this.tasks.length; ++i) {
			if(this.tasks[i] == null) {
				this.tasks[i] = session;
				return true;
			}
		}		
		return false;
	}

	/**
	 * Does nothing while a worker exists. The argument becomes the value passed to waitFor on each
	 * pass.
	 */
	public final synchronized void startWorker(int worker) {
		if(this.worker == null) {
			this.priority = worker;
			this.worker = new BackgroundTask() {
				
				public TaskRunner runner = TaskRunner.this;

				public final void run() {	
					while(!this.stopped) {
						waitFor(TaskRunner.getPriority(TaskRunner.this));
						if(this.stopped) return;
						
						//pause.. no active clients online...
						if(TaskRunner.this.isIdle() || Settings.isEnabled((short)155)) {
							runner.stopWorker();
						}						
						
						// restart stays true when no session is online, and then the worker stops
						// itself.
						boolean restart = true;
						for(int i = 0; i < TaskRunner.this.tasks.length; ++i) {
							ImSession s = (ImSession)runner.tasks[i];							
							if(TaskRunner.this.tasks[i] != null && s.isUserOnline(null)) {
								restart = false;
								//just poll the connections..
								if(!s.isActive()) {
									s.poll();
								}
							}
						}
						if(restart) runner.stopWorker();
					}
				}
			};
			
			//create and run thread
			Thread thread = new Thread(this.worker);
			this.worker.thread = thread;
			thread.start();
		}
	}
	
	/**
	 * Clearing the field lets a later startWorker create a new thread.
	 */
	public final synchronized void stopWorker() {
		if(this.worker != null) {
			this.worker.stop();
			this.worker = null;
		}
	}

	/**
	 * The scheduler is created and started here and lives for the whole runner, separate from the
	 * worker thread.
	 */
	public TaskRunner() {
		this.tasks = new Object[2];
		this.worker = null;
		this.priority = -1;
		this.scheduler = ResponseListener.create(this);
		this.scheduler.start();
	}

	private static int getPriority(TaskRunner task) {
		return task.priority;
	}
	
}
