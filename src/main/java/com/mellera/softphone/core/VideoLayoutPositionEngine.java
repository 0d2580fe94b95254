/*
 * Computes where a remote and a local video picture sit inside a drawing area. Callers set the
 * area and local visibility, pass call state, orientation and remote aspect ratio to updateStatus,
 * then call updatePositions and read both rectangles. The remote picture is placed first because
 * the local one is fitted into the space the remote leaves.
 */
package com.mellera.softphone.core;

import android.content.res.Configuration;
import android.graphics.Rect;
import android.util.Log;

public class VideoLayoutPositionEngine
{
	protected boolean isInCall_ = false;
	protected int orientation_ = Configuration.ORIENTATION_LANDSCAPE;
	/**
	 * Empty until setArea is called, so both pictures come out zero-sized before that.
	 */
	protected Rect area_ = new Rect();
	protected boolean isFullscreen_ = false;
	
	protected Rect localVideoPos_ = new Rect();
	protected float localAspectRatio_ = 11.0f/9.0f;
	protected boolean localVideoVisible_ = true;
	
	protected Rect remoteVideoPos_ = new Rect();
	protected float remoteAspectRatio_ = 11.0f/9.0f;
	
	public void setArea(int left, int top, int right, int bottom)
	{
		area_.set(left, top, right, bottom);
	}
	
	public void setFullscreen(boolean v)
	{
		isFullscreen_ = v;
	}

	public void setLocalVideoVisible(boolean v)
	{
		localVideoVisible_ = v;
	}
	
	/**
	 * The local rectangle is replaced by a new object whenever it is visible and recomputed, so a
	 * reference kept from an earlier call can go stale; the remote one is always updated in place.
	 */
	public Rect getLocalPosition()
	{
		return localVideoPos_;
	}
	
	public Rect getRemotePosition()
	{
		return remoteVideoPos_;
	}

	protected boolean isPortrait()
	{
		return orientation_ == Configuration.ORIENTATION_PORTRAIT;
	}
	
	/**
	 * Measures from zero, not from the area's left or top. For an area 100 high and a 40-high pos
	 * at top 80, top becomes 60 and bottom 100.
	 */
	protected static Rect clampPosition(Rect area, Rect pos)
	{
		Rect r = new Rect();
		
		r.top = Math.max(0, Math.min(area.height() - pos.height(), pos.top));
		r.left = Math.max(0, Math.min(area.width() - pos.width(), pos.left));
		
		r.bottom = Math.max(pos.height(), Math.min(area.height(), pos.bottom));
		r.right = Math.max(pos.width(), Math.min(area.width(), pos.right));
		
		return r;
	}
	
	/**
	 * Fills the area's height, or its width where the aspect ratio would make the picture wider
	 * than the area, then centres the slack. For a 214x480 area at 11/9, the height is 175 and it
	 * moves down by 152.
	 */
	protected static Rect placeCentered(Rect area, float aspectRatio)
	{
		Rect pos = new Rect(area);
		if (area.width() > area.height() * aspectRatio)
			pos.right = (int)(pos.left + area.height() * aspectRatio);
		else
			pos.bottom = (int)(pos.top + area.width() * (1.0f / aspectRatio));
		Log.d(VideoLayout.TAG, "placeCentered pos not centered: " + area.toShortString() + ".");
				
		if (pos.width() < area.width())
		{
			int dw = (area.width() - pos.width()) / 2;
			pos.left += dw;
			pos.right += dw;
		}
		if (pos.height() < area.height())
		{
			int dh = (area.height() - pos.height()) / 2;
			pos.top += dh;
			pos.bottom += dh;
		}

		return pos;
	}
	
	protected void updateLocalPosition()
	{
		if (localVideoVisible_)
		{
			if (isInCall_)
			{
				// The remote picture fills one dimension of the area, so one of these is normally
				// zero. For an 854x480 area at 11/9, the remote is 586 wide, freeW is 268 and the
				// local picture goes in the strip to its right.
				int freeW = Math.abs(remoteVideoPos_.width() - area_.width());
				int freeH = Math.abs(remoteVideoPos_.height() - area_.height());
				Log.d(VideoLayout.TAG, "freeW: " + freeW + " freeH: " + freeH + ".");
				if (freeW > freeH)
				{
					Rect freeSpace = new Rect(area_);
					freeSpace.left += remoteVideoPos_.width();
					localVideoPos_ = placeCentered(freeSpace, localAspectRatio_);
				}
				else
				{
					Rect freeSpace = new Rect(area_);
					freeSpace.top += remoteVideoPos_.height();
					localVideoPos_ = placeCentered(freeSpace, localAspectRatio_);
				}
			}
			else
				localVideoPos_ = placeCentered(area_, localAspectRatio_);
		}
		else
			localVideoPos_.set(0, 0, 0, 0);
		
		// round all edges down to even coordinates
		localVideoPos_.top &= ~1;
		localVideoPos_.left &= ~1;
		localVideoPos_.bottom &= ~1;
		localVideoPos_.right &= ~1;
	}
	
	protected void updateRemotePosition()
	{
		if (isInCall_)
		{
			// Unlike the local picture, this one is anchored at the area's top-left, not centred.
			// For a 480x800 area at 11/9, the bottom becomes top + 392.
			if (area_.width() > area_.height() * remoteAspectRatio_)
			{
				remoteVideoPos_.set(area_);
				remoteVideoPos_.right = (int)(remoteVideoPos_.left + area_.height() * remoteAspectRatio_);
			}
			else
			{
				remoteVideoPos_.set(area_);
				remoteVideoPos_.bottom = (int)(remoteVideoPos_.top + area_.width() * (1.0f / remoteAspectRatio_));
			}
		}
		else
			remoteVideoPos_.set(0, 0, 0, 0);
	}
	
	public void updatePositions()
	{
		updateRemotePosition();
		updateLocalPosition();
	}
	
	/**
	 * Positions are not recomputed here; call updatePositions afterwards. A ratio of zero or less
	 * keeps the previous value.
	 */
	public void updateStatus(boolean isInCall, int orientation, float remoteAspectRatio)
	{
		Log.d(VideoLayout.TAG, "remoteAspectRatio: " + remoteAspectRatio + ".");
		isInCall_ = isInCall;
		orientation_ = orientation;
		if (remoteAspectRatio > 0)
			remoteAspectRatio_ = remoteAspectRatio;
	}
}
