/*
 * Builds a time range from the spinner and sends a list-event request on the chosen channel.
 * Replies may come in several packets; the IOTC listener passes matching ones as Messages to a
 * MessageHandler that calls listCallback. The searching flag drops replies when no search is
 * running, and the end flag of the last packet stops the search. Each event gets a random uuid, so
 * a playback result can be matched back to its list item.
 */
package com.tutk.kalay;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.ruidemi.xgafcm.R;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.Packet;
import com.tutk.IOTC.camera.InterfaceCtrl.SimpleIRegisterIOTCListener;
import com.tutk.kalay.camera.CameraDevice;
import com.tutk.kalay.ota.MessageHandler;
import com.tutk.kalay.ota.MessageHandler.MessageCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Searches the camera's recorded events in the chosen time range back from now and lists them with
 * their time and type. A tap plays the event in PlaybackNewActivity; the first-frame snapshot it
 * returns as "file_path" becomes the item's thumbnail.
 */
public class EventListActivity extends SherlockActivity
{
	private static final String TAG = "EventListActivity";
	/**
	 * Request code that onActivityResult() checks before reading a playback result.
	 */
	private static final int REQUEST_PLAYBACK = 1;
	/** The spinner's search ranges, in hours back from now. */
	private static final int[] RANGE_HOURS = {1, 12, 24, 24 * 7};

	private String devUid;
	private String devUuid;
	private String devNickname;
	private String viewAccount;
	private String viewPassword;
	private int cameraChannel;
	private CameraDevice camera = null;
	private Spinner rangeSpinner;
	private ProgressBar searchProgress;
	private TextView noEventText;
	/**
	 * Filled by listCallback across reply packets and cleared at the start of each search; list
	 * positions index into it directly.
	 */
	private final List<EventItem> events = new ArrayList<>();
	private EventAdapter adapter;
	private Handler handler;
	/** True from a search request until the reply marked last has arrived. */
	private boolean searching = false;

	/**
	 * uuid is made here, not by the camera, and only links a playback result back to this item;
	 * filePath stays null until such a result arrives.
	 */
	private static class EventItem
	{
		int type;
		byte[] time;
		String uuid = UUID.randomUUID().toString();
		String filePath;
	}

	private SimpleIRegisterIOTCListener iotcListener = new SimpleIRegisterIOTCListener()
	{
		@Override
		public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data)
		{
			// Filters only by camera identity and reply type; the channel is checked later in
			// listCallback.
			if (EventListActivity.this.camera == camera && avIOCtrlMsgType == AVIOCTRLDEFs.IOTYPE_USER_IPCAM_LISTEVENT_RESP)
			{
				// data becomes msg.obj and is read back as byte[] in listCallback.
				Message message = handler.obtainMessage(avIOCtrlMsgType, data);
				handler.sendMessage(message);
			}
		}
	};

	private MessageCallback listCallback = new MessageCallback()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// Drops replies that arrive before any search or after the last packet.
			if (!searching) return;
			// reply: channel int @0, total int @4, index byte @8, end flag byte @9, count byte @10, then the events
			byte[] data = (byte[]) msg.obj;
			// A reply for another channel is skipped whole, including its end flag.
			if (Packet.byteArrayToInt_Little(data, 0) != cameraChannel) return;
			// & 0xFF reads the count unsigned, so 200 stays 200 instead of -56. Example: a count
			// of 3 reads events at HEADER_SIZE, HEADER_SIZE + SIZE and HEADER_SIZE + 2 × SIZE.
			int count = data[10] & 0xFF;
			for (int i = 0; i < count; i++)
			{
				AVIOCTRLDEFs.SAvEvent event = new AVIOCTRLDEFs.SAvEvent(data, AVIOCTRLDEFs.SMsgAVIoctrlListEventResp.HEADER_SIZE + i * AVIOCTRLDEFs.SAvEvent.SIZE);
				EventItem item = new EventItem();
				item.type = event.event;
				item.time = event.utctime;
				events.add(item);
			}
			// Only an end flag of 1 closes the search, so the no-event text can appear only after
			// the final packet, never on an empty one before it.
			if (data[9] == 1)
			{
				searching = false;
				searchProgress.setVisibility(View.GONE);
				noEventText.setVisibility(events.isEmpty() ? View.VISIBLE : View.GONE);
			}
			// Runs for every packet, so events appear in the list as they arrive.
			adapter.notifyDataSetChanged();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_event_list);
		setTitle(R.string.txtEventList);
		// Set at the start, so every way of leaving this screen reports RESULT_OK.
		setResult(RESULT_OK);
		handler = new MessageHandler<EventListActivity>(listCallback);

		Bundle bundle = getIntent().getExtras();
		// Without extras every string is empty and the channel 0; with extras, a missing string
		// key gives null.
		devUid = bundle != null ? bundle.getString("dev_uid") : "";
		devUuid = bundle != null ? bundle.getString("dev_uuid") : "";
		devNickname = bundle != null ? bundle.getString("dev_nickname") : "";
		viewAccount = bundle != null ? bundle.getString("view_acc") : "";
		viewPassword = bundle != null ? bundle.getString("view_pwd") : "";
		cameraChannel = bundle != null ? bundle.getInt("camera_channel") : 0;

		for (CameraDevice device : InitCamActivity.cameraDevices)
		{
			// Matched by uuid alone, unlike the other screens, which also compare uid; no match
			// leaves camera null and search() does nothing.
			if (devUuid != null && devUuid.equalsIgnoreCase(device.getUuid()))
			{
				camera = device;
				camera.TK_registerIOTCListener(iotcListener);
				break;
			}
		}

		rangeSpinner = (Spinner) findViewById(R.id.spinnerRange);
		searchProgress = (ProgressBar) findViewById(R.id.progressSearch);
		noEventText = (TextView) findViewById(R.id.txtNoEvent);
		ListView list = (ListView) findViewById(R.id.lstEventList);
		adapter = new EventAdapter();
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				play(events.get(position));
			}
		});
		findViewById(R.id.btnSearch).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				search();
			}
		});
	}

	private void search()
	{
		if (camera == null) return;
		long end = System.currentTimeMillis();
		// Example: spinner position 1 gives 12 h, so start = end - 43,200,000 ms; the L suffix
		// keeps the product in long. A position outside 0 to 3 throws.
		long start = end - RANGE_HOURS[rangeSpinner.getSelectedItemPosition()] * 3600000L;
		// The list and views are reset, and searching is set before the request goes out, so the
		// first reply is accepted.
		events.clear();
		adapter.notifyDataSetChanged();
		noEventText.setVisibility(View.GONE);
		searchProgress.setVisibility(View.VISIBLE);
		searching = true;
		AppLog.log(TAG, "search events of channel " + cameraChannel + " from " + start + " to " + end);
		camera.TK_sendIOCtrlToChannel(cameraChannel, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_LISTEVENT_REQ,
				AVIOCTRLDEFs.SMsgAVIoctrlListEventReq.parseContent(cameraChannel, AVIOCTRLDEFs.STimeDay.parseContent(start), AVIOCTRLDEFs.STimeDay.parseContent(end), (byte) 0, (byte) 0));
	}

	private void play(EventItem item)
	{
		Bundle bundle = new Bundle();
		bundle.putString("dev_uuid", devUuid);
		bundle.putString("dev_uid", devUid);
		bundle.putString("dev_nickname", devNickname);
		bundle.putInt("camera_channel", cameraChannel);
		bundle.putString("view_acc", viewAccount);
		bundle.putString("view_pwd", viewPassword);
		bundle.putInt("event_type", item.type);
		// event_uuid comes back in the result and is how onActivityResult() finds this item.
		bundle.putString("event_uuid", item.uuid);
		// The raw time bytes from the reply are passed on unchanged.
		bundle.putByteArray("event_time2", item.time);
		Intent intent = new Intent(this, PlaybackNewActivity.class);
		intent.putExtras(bundle);
		startActivityForResult(intent, REQUEST_PLAYBACK);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Other request codes, a cancelled playback or a missing result intent leave the list
		// unchanged.
		if (requestCode != REQUEST_PLAYBACK || resultCode != RESULT_OK || data == null) return;
		String eventUuid = data.getStringExtra("event_uuid");
		for (EventItem item : events)
		{
			// A new search makes new uuids, so a result for an event from an earlier search
			// matches no item and is dropped.
			if (item.uuid.equals(eventUuid))
			{
				// A result with no file_path sets this to null, which hides the thumbnail again.
				item.filePath = data.getStringExtra("file_path");
				adapter.notifyDataSetChanged();
				break;
			}
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (camera != null)
		{
			// Removing the listener stops later replies from reaching this destroyed activity's
			// handler.
			camera.TK_unregisterIOTCListener(iotcListener);
		}
	}

	private class EventAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return events.size();
		}

		@Override
		public Object getItem(int position)
		{
			return events.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent)
		{
			// Rows are recycled, so every field below is set on each call, leaving no stale text
			// or thumbnail.
			if (view == null)
			{
				view = getLayoutInflater().inflate(R.layout.event_list_item, parent, false);
			}
			EventItem item = events.get(position);
			((TextView) view.findViewById(R.id.txtItemTime)).setText(new AVIOCTRLDEFs.STimeDay(item.time).getLocalTime());
			((TextView) view.findViewById(R.id.txtItemType)).setText(InitCamActivity.getEventTypeText(EventListActivity.this, item.type, false));
			ImageView thumb = (ImageView) view.findViewById(R.id.imgItemThumb);
			// Checks that the file still exists; the image is decoded from disk each time the row
			// is bound.
			boolean hasThumb = item.filePath != null && new File(item.filePath).exists();
			thumb.setImageBitmap(hasThumb ? BitmapFactory.decodeFile(item.filePath) : null);
			thumb.setVisibility(hasThumb ? View.VISIBLE : View.GONE);
			return view;
		}
	}
}
