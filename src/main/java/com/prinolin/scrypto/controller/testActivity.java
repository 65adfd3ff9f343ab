/*
 * Shows the test layout and constructs a SugarORMDB with the application context, keeping no
 * reference to it.
 */
package com.prinolin.scrypto.controller;

import android.app.Activity;
import android.os.Bundle;

import com.prinolin.scrypto.dao.SugarORMDB;

import scryptoTRACE.codepub.R;

public class testActivity extends Activity 
{

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_test);
		new SugarORMDB(this.getApplicationContext());
	}

	
}
