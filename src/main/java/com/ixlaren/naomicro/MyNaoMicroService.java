/*
 * Service subclass of NaoMicroService that keeps a static reference to itself, replaced by the
 * framework-started object in onCreate.
 */
package com.ixlaren.naomicro;

import com.telmeno.naomicroservice.lib.NaoMicroService;

public class MyNaoMicroService extends NaoMicroService {

	/**
	 * Built directly rather than by Android, so getInstance returns this object until onCreate
	 * replaces it.
	 */
	private static MyNaoMicroService instance = new MyNaoMicroService();


	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	public static MyNaoMicroService getInstance() {
		return instance;
	}
}
