/*
 * Has no members but a private constructor, so it can never be instantiated.
 */
package com.mellera.dylogicmmandroid;

/**
 * Lock shared by the media classes: they synchronize on MediaMutex.class while they touch the
 * capture, render and layout state.
 */
public final class MediaMutex {

	private MediaMutex() {
	}
}
