// Replacement for the outside net library's engine, which can't be had here:
// it runs the tasks given to it on its own background threads.
package cn.htjyb.netlib;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HttpEngine {
	final ExecutorService m_executor = Executors.newCachedThreadPool();
}
