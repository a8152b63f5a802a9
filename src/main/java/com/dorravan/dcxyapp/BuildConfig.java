package com.dorravan.dcxyapp;

public final class BuildConfig {
	public static final boolean DEBUG = true;
}
