/*
 * Runs one request through three hooks, beforeExecute, execute and afterExecute, calling
 * markStarted and markFinished on the request between them. In async mode, the default, these
 * steps run on a new worker thread and a second thread acts as a watchdog. In sync mode they run
 * on the caller's thread. Subclasses supply the hooks; this class only fixes their order and picks
 * the thread.
 */
package com.jaltalor.network;

import com.jaltalor.utils.Debug;

/**
 * 总体流程是实现NetworkClient，beforeExecute()用于做一些必要的检测和准备
 * 在可以进行网络请求时就需要调用execute()方法，当execute()执行完之后需要调用afterExecute()
 * 异步模式下会创建新的线程，在新的线程中依次执行上述步骤，并由守护线程在超时后中断它
 * */
public abstract class NetworkClient {

    /**
     * Read at each send, so setAsync only affects later calls.
     */
    protected boolean async = true;

    protected NetworkClient() {
        
    }

    /**
     * 发送请求的入口
     * @param request
     */
    public void send(final NetworkRequest request) {
        if (async) {
            final Thread thread = new Thread() {
                @Override
                public void run() {
                    beforeExecute(request);
                    request.markStarted();
                    execute(request);
                    request.markFinished();
                    afterExecute(request);
                }
            };
            Thread timeoutThread = new Thread() {
                @Override
                public void run() {
                    try {
                        // If the watchdog is interrupted during its 15000 ms wait, it logs this
                        // and goes straight to the liveness check, so the worker can be
                        // interrupted early.
                        sleep(15000);
                    } catch (InterruptedException e) {
                        Debug.w("NetworkClient", "Network Daemon Thread has been interrupted.");
                        Debug.w(e);
                    }
                    if (thread.isAlive()){
                        Debug.i("NetworkClient", "Connect Thread run 10s , try interrupt it.");
                        thread.interrupt();
                    }
                }
            };
            // The watchdog is started before the worker, so its 15 s window covers the whole
            // worker run.
            timeoutThread.start();
            thread.start();
        } else {
            beforeExecute(request);
            request.markStarted();
            execute(request);
            request.markFinished();
            afterExecute(request);
        }
    }

    public void setAsync(boolean async) {
        this.async = async;
    }

    /**
     * 必要的前提检查
     */
    protected abstract void beforeExecute(NetworkRequest request);

    /**
     * 连接完成后的收尾操作
     */
    protected abstract void afterExecute(NetworkRequest request);

    protected abstract void execute(NetworkRequest request);
}
