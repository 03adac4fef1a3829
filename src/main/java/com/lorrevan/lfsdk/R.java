package com.lorrevan.lfsdk;

public final class R {
	private R() {}
}
