package demo;

/** Four threads that call one method many times, for tracing from several threads at once. */
public class Workers {
	public static void main(String[] args) throws Exception {
		Thread[] threads = new Thread[4];
		for (int t = 0; t < threads.length; t++) {
			threads[t] = new Thread(() -> {
				// Four threads times 2000 calls give the 8000 step entries that the gzip trace
				// test counts.
				for (int i = 0; i < 2000; i++) {
					step(i);
				}
			});
			threads[t].start();
		}
		for (Thread thread : threads) {
			thread.join();
		}
		System.out.println("done");
	}

	static int step(int i) {
		return i + 1;
	}
}
