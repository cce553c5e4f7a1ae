/*
 * Builds one page of a multi-channel grid and drives the video streams of the channels on it.
 * create() copies the page parameters and finds the CameraDevice whose uuid and uid both match;
 * onCreateView() places channels into cells by monitor position and adds a VideoMonitor to each
 * occupied cell. show(true) or startShowDelayed() may arrive before or after the view exists; the
 * showing flag makes onCreateView() start streams once the cells are built. shownChannels records
 * what was started, so stopShow() stops exactly those streams.
 */
package com.tutk.kalay;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ruidemi.xgafcm.R;
import com.tutk.IOTC.VideoMonitor;
import com.tutk.kalay.camera.CameraDevice;

import java.util.ArrayList;

/**
 * One page of the DVR channel grid: a cell per channel (by its monitor position), each showing
 * that channel's video.
 */
public class ChannelFragment extends Fragment {

	private DeviceInfo device;
	private CameraDevice camera;
	/**
	 * Kept as passed, not copied; it holds channels of every page, and onCreateView() picks this
	 * page's channels from it.
	 */
	private ArrayList<ChannelInfo> channels = new ArrayList<ChannelInfo>();
	private int pageIndex;
	private int cellCount;
	private int channelsPerPage;
	/**
	 * Caps the streams this page starts; monitors beyond the cap stay attached to nothing and show
	 * no video.
	 */
	private int maxShown;
	private int columns;
	private boolean uniformGrid;

	private boolean showing = false;
	private LinearLayout grid;
	/**
	 * Filled by addCell() in cell order; startMonitors() walks it in that order, so the first
	 * cells get streams first.
	 */
	private final ArrayList<VideoMonitor> monitors = new ArrayList<VideoMonitor>();
	/**
	 * What is streaming now; guards against starting a channel twice and drives stopShow().
	 */
	private final ArrayList<ChannelInfo> shownChannels = new ArrayList<ChannelInfo>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Target of startShowDelayed(); posted on the main looper and removed again by stopShow().
	 */
	private final Runnable showTask = new Runnable() {
		@Override
		public void run() {
			show(true);
		}
	};

	/**
	 * @param cellCount cells drawn on the page
	 * @param channelsPerPage channels before this page (pageIndex x this) are on earlier pages
	 * @param maxShown most streams started at once
	 * @param uniformGrid false draws the first cell over 2 x 2 cells
	 */
	public static ChannelFragment create(DeviceInfo device, ArrayList<ChannelInfo> channels, int pageIndex,
			int cellCount, int channelsPerPage, int maxShown, int columns, boolean uniformGrid) {
		ChannelFragment fragment = new ChannelFragment();
		fragment.device = device;
		fragment.channels = channels;
		fragment.pageIndex = pageIndex;
		fragment.cellCount = cellCount;
		fragment.channelsPerPage = channelsPerPage;
		fragment.maxShown = maxShown;
		fragment.columns = columns;
		fragment.uniformGrid = uniformGrid;
		// No match leaves camera null; the page still draws its cells, but startMonitors() starts
		// nothing.
		for (CameraDevice cam : InitCamActivity.cameraDevices) {
			if (device != null && device.uuid.equalsIgnoreCase(cam.getUuid()) && device.uid.equalsIgnoreCase(cam.getUid())) {
				fragment.camera = cam;
				break;
			}
		}
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_channel, container, false);
		grid = (LinearLayout) view.findViewById(R.id.channel_grid);
		// Cells with no channel stay null and are drawn as empty black frames.
		ChannelInfo[] cells = new ChannelInfo[cellCount];
		for (ChannelInfo channel : channels) {
			// Example: with channelsPerPage 4 on pageIndex 1, a channel with monitor 6 lands in
			// cell 2, while monitor 3 gives -1 and a hidden -1 gives -5, both skipped. When two
			// channels share a position, the later one in the list wins.
			int pos = channel.getChannelMonitor() - pageIndex * channelsPerPage;
			if (pos >= 0 && pos < cellCount) {
				cells[pos] = channel;
			}
		}
		// Ceiling division: 9 cells in 3 columns give 3 rows and 10 give 4, with the last row
		// padded by empty cells.
		int rows = (cellCount + columns - 1) / columns;
		if (uniformGrid) {
			for (int r = 0; r < rows; r++) {
				LinearLayout row = addLine(grid, LinearLayout.HORIZONTAL, 1);
				for (int c = 0; c < columns; c++) {
					addCell(row, r * columns + c < cellCount ? cells[r * columns + c] : null, 1);
				}
			}
		} else {
			// the first cell takes 2 x 2 cells, the next two stand beside it, the rest below
			LinearLayout top = addLine(grid, LinearLayout.HORIZONTAL, 2);
			// This layout reads cells[0] to cells[2] directly, so cellCount must be at least 3
			// here or the array index throws.
			addCell(top, cells[0], 2);
			LinearLayout side = addLine(top, LinearLayout.VERTICAL, 1);
			addCell(side, cells[1], 1);
			addCell(side, cells[2], 1);
			LinearLayout row = null;
			for (int i = 3; i < cellCount; i++) {
				// Lower rows of columns cells start at cell 3; with 4 columns, cells 3 to 6 fill
				// the first lower row and 7 to 10 the next.
				if ((i - 3) % columns == 0) {
					row = addLine(grid, LinearLayout.HORIZONTAL, 1);
				}
				addCell(row, cells[i], 1);
			}
		}
		// Covers a show(true) that arrived before the view existed, since the monitors are created
		// only above.
		if (showing) {
			startMonitors();
		}
		return view;
	}

	private LinearLayout addLine(LinearLayout parent, int orientation, float weight) {
		LinearLayout line = new LinearLayout(parent.getContext());
		line.setOrientation(orientation);
		parent.addView(line, weightParams(parent, weight));
		return line;
	}

	private void addCell(LinearLayout parent, ChannelInfo channel, float weight) {
		FrameLayout cell = new FrameLayout(parent.getContext());
		cell.setBackgroundColor(Color.BLACK);
		cell.setPadding(1, 1, 1, 1);
		parent.addView(cell, weightParams(parent, weight));
		// An empty cell gets no monitor, so it never joins monitors and never starts a stream.
		if (channel == null) {
			return;
		}
		VideoMonitor monitor = new VideoMonitor(parent.getContext(), null);
		// The tag carries the channel so startMonitors() can map each monitor back to its channel.
		monitor.setTag(channel);
		cell.addView(monitor, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		monitors.add(monitor);
		TextView name = new TextView(parent.getContext());
		name.setText(channel.getChannelName());
		name.setTextColor(Color.WHITE);
		cell.addView(name, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.START));
	}

	/**
	 * Weight applies along the parent's orientation: the size on that axis is 0 and the cross axis
	 * matches the parent, so the weights split the space in proportion.
	 */
	private static LinearLayout.LayoutParams weightParams(LinearLayout parent, float weight) {
		boolean horizontal = parent.getOrientation() == LinearLayout.HORIZONTAL;
		return new LinearLayout.LayoutParams(horizontal ? 0 : ViewGroup.LayoutParams.MATCH_PARENT,
				horizontal ? ViewGroup.LayoutParams.MATCH_PARENT : 0, weight);
	}

	/** true starts the page's streams (once its cells exist), false stops them. */
	public void show(boolean start) {
		if (!start) {
			stopShow();
			return;
		}
		showing = true;
		if (grid != null) {
			startMonitors();
		}
	}

	public void startShowDelayed(int ms) {
		// Removing first keeps at most one pending start, so repeated calls push the start later
		// instead of queueing several.
		handler.removeCallbacks(showTask);
		handler.postDelayed(showTask, ms);
	}

	private void startMonitors() {
		// Without a matching camera nothing starts, though showing stays set.
		if (camera == null) {
			return;
		}
		for (VideoMonitor monitor : monitors) {
			ChannelInfo channel = (ChannelInfo) monitor.getTag();
			// Skips channels already streaming, so repeated calls add nothing, and stops adding
			// once maxShown streams run.
			if (shownChannels.contains(channel) || shownChannels.size() >= maxShown) {
				continue;
			}
			int avChannel = channel.getChannelIndex();
			// Only nonzero AV channels get TK_start before being attached; channel 0 goes straight
			// to attach and show.
			if (avChannel != 0) {
				camera.TK_start(avChannel);
			}
			monitor.TK_attachCamera(camera, avChannel);
			camera.TK_startShow(avChannel, false, true, false);
			shownChannels.add(channel);
		}
	}

	public void stopShow() {
		// Also cancels a pending delayed start, so an earlier startShowDelayed() cannot restart
		// streams after this stop.
		handler.removeCallbacks(showTask);
		showing = false;
		if (camera != null) {
			for (ChannelInfo channel : shownChannels) {
				camera.TK_stopShow(channel.getChannelIndex());
			}
		}
		shownChannels.clear();
	}

	public void destroyView() {
		// Detaches every monitor but keeps the list, so the monitors can be attached again while
		// the view lives.
		for (VideoMonitor monitor : monitors) {
			monitor.TK_deattachCamera();
		}
	}

	@Override
	public void onDestroyView() {
		// Streams stop and monitors detach before the list and grid are dropped, because after
		// that nothing refers to them.
		stopShow();
		destroyView();
		monitors.clear();
		grid = null;
		super.onDestroyView();
	}
}
