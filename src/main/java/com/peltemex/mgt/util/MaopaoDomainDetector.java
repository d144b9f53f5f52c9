/*
 * Picks the API domain by resolving every host in APIS in parallel and adopting the first one that
 * resolves. detect queues one Worker per entry on a cached thread pool; each Worker strips the
 * port and does a DNS lookup. A success calls WorkerDone, whose lock and signal check let only the
 * first success set the Maopao domain, save it under MAOPAODOMAIN and call loadMaopao.
 */
package com.peltemex.mgt.util;

import android.content.SharedPreferences;
import android.util.Log;

import com.peltemex.mgt.Maopao;
import com.peltemex.mgt.internal.activity.MaopaoApplication;

import java.net.InetAddress;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * 检测可用的对外出口域名
 *
 */
public class MaopaoDomainDetector {
    private static final String TAG = "MaopaoDomainDetector";

    private static final String[] APIS = {
        "api.sample-one.example:80",
        "api.sample-two.example:80",
    };
    Executor mExecutor;
    /**
     * -1 until a Worker succeeds, then 1; if no host resolves it stays -1 and no domain is set or
     * loaded.
     */
    int signal = -1;
    private MaopaoApplication mpApp;
    public MaopaoDomainDetector(MaopaoApplication mpApp){
    	this.mpApp = mpApp;
    	mExecutor = Executors.newCachedThreadPool();
    }
    /*
     * 逐个检测域名，获取合适的可连接的域名
     */
    public void detect(){
        for(int i=0;i<APIS.length;i++){
        	mExecutor.execute(new Worker(i));
        }
    }
    public int getSignal() {
		return signal;
	}

	public void setSignal() {
		this.signal = 1;
	}

	private synchronized void WorkerDone(int p){
		if(1!=getSignal()){
			setSignal();
			Maopao.setMaopaoApiDomain(APIS[p]);
            Log.i(TAG, "loadmaopao success use the domain:"+Maopao.MAOPAO_API_DOMAIN);

            SharedPreferences.Editor editor = mpApp.getPrefs().edit();
            editor.putString("MAOPAODOMAIN", APIS[p]);
            editor.commit();
            mpApp.loadMaopao();
		}
	}
	
    class Worker implements Runnable {
    	private InetAddress address;
    	private int p;
    	private String domain;
        Worker(int position) {
            p = position;
            String s = APIS[position];
            // Keeps the host part before ':', so "api.sample-one.example:80" gives
            // "api.sample-one.example"; an entry without a port is used whole.
            int subP = s.indexOf(":");
            if (subP == -1) subP = s.length();
            domain = s.substring(0, subP);
        }
        public void run() {
            try {
            	address = InetAddress.getByName(domain);
                Log.i(TAG, "address avalible:" + address);
                WorkerDone(p);
            } catch (Exception e) {
                Log.i(TAG, "api test unpass:"+domain);
            }

        }
    }
}
