package com.quaviren.optModule;

public final class R {
	private R() {
	}
}
