/*
 * Service subclass that keeps its most recently created instance in a static field for
 * getInstance.
 */
package com.ixlaren.naocampus;

import com.telmeno.NaoLocationService;

public class MyNaoLocationService extends NaoLocationService {
	private static MyNaoLocationService instance = null;
	@Override
	public void onCreate(){
		super.onCreate();
		instance = this;
	}
	public static MyNaoLocationService getInstance(){
		return instance;
	}
}
