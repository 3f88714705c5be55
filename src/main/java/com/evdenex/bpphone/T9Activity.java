/*
 * The launcher and main screen. onCreate starts and binds NmblueService, fills the contact and
 * call-log lists and registers the receivers for the service's messages, the contact list, the
 * hotline and the watch's dial request. Keypad digits build the number; every way of dialling
 * ends in DialNum, which sends the number through the service and opens DialActivity. The
 * connect button picks a box with DeviceListActivity, the setup button opens the settings.
 */
package com.evdenex.bpphone;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evdenex.adapter.CallLogAdapter;
import com.evdenex.adapter.CallLogDao;
import com.evdenex.adapter.CallLogDialog;
import com.evdenex.adapter.DataBase;
import com.evdenex.bpphone.setup.AboutActivity;
import com.evdenex.bpphone.setup.SettingsActivity;
import com.evdenex.bpphone.setup.SettingsAdapter;
import com.evdenex.entity.CallLog;
import com.evdenex.entity.ContactInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Typed digits live only in tvNumber; UpdateContacts rebuilds matchedContacts from them, and both
 * the contact list's adapter and its click listener index into that one list, so it has to be
 * refilled in place and not replaced.
 */
public class T9Activity extends Activity implements DialPanFrag.KeyBoardListener {

	private static final String TAG = "NMT9Activity";
	/**
	 * Request codes that onActivityResult uses to tell which started screen has answered, so each
	 * must stay distinct.
	 */
	private static final int REQUEST_CONNECT = 1;
	private static final int REQUEST_DIALMOTHOD = 2;
	private static final int REQUEST_CALLLOG = 3;
	/**
	 * The bound service, kept for StopConnectDefault; null until onServiceConnected.
	 */
	private static NmblueService myService;
	private TextView tvNumber;
	private Button btconnect;
	private ListView lvContact;
	private ListView lvCallLog;
	private CallLogAdapter callLogAdapter;
	/**
	 * Filled by UpdateContacts with the contacts that match the typed digits; ContactAdapter and
	 * the contact click listener read positions from this same object.
	 */
	private List<ContactInfo> matchedContacts = new ArrayList<ContactInfo>();
	private ContactAdapter contactAdapter;
	private MsgReceiver msgReceiver;
	/**
	 * The "perference" preferences file; StopConnectDefault edits the same file through the
	 * service.
	 */
	private SharedPreferences share;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate");
		setContentView(R.layout.t9text);
		// Must be loaded before LoadCallLog and any key press, which both read settings from it.
		share = getSharedPreferences("perference", Context.MODE_PRIVATE);
		tvNumber = (TextView) findViewById(R.id.number);
		btconnect = (Button) findViewById(R.id.btconnect);
		((DialPanFrag) findViewById(R.id.id_fragment_DialPan)).setKeyBoardListener(this);

		lvContact = (ListView) findViewById(R.id.contactList);
		// Created before UpdateContacts runs below, which calls notifyDataSetChanged on it.
		contactAdapter = new ContactAdapter();
		lvContact.setAdapter(contactAdapter);
		lvContact.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ContactInfo info = matchedContacts.get(position);
				// DialMothod answers with result code 11 or 12, which onActivityResult turns into
				// a dial.
				Intent intent = new Intent(T9Activity.this, DialMothod.class);
				intent.putExtra("infoName", info.getName());
				intent.putExtra("infoPhones", info.getPhoneNum());
				intent.putExtra("photoid", info.getPhotoID());
				startActivityForResult(intent, REQUEST_DIALMOTHOD);
			}
		});

		lvCallLog = (ListView) findViewById(R.id.callList);
		lvCallLog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				CallLog log = (CallLog) callLogAdapter.getItem(position);
				DialNum(log.getNumber(), log.getName(), String.valueOf(log.getPhotoId()));
			}
		});
		lvCallLog.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				CallLog log = (CallLog) callLogAdapter.getItem(position);
				Intent intent = new Intent(T9Activity.this, CallLogDialog.class);
				intent.putExtra("phoneNum", log.getNumber());
				// "1" marks a log entry that has no name, "0" one that has a name.
				intent.putExtra("nameType", log.getName() == null ? "1" : "0");
				// The position goes out as a string, and onActivityResult parses it back from
				// EXTRA_LISTID to find the entry in callLogAdapter.
				intent.putExtra("listid", String.valueOf(position));
				startActivityForResult(intent, REQUEST_CALLLOG);
				// Returning true consumes the long press, so the short-click dial above does not
				// also fire.
				return true;
			}
		});
		// Needs share and lvCallLog, both set above.
		LoadCallLog();
		UpdateContacts();

		Intent serviceintent = new Intent(getApplicationContext(), NmblueService.class);
		// Started as well as bound, so the service keeps running after onDestroy unbinds it;
		// binding is asynchronous, and until onServiceConnected runs, DialNum only shows
		// PleaseConDev.
		startService(serviceintent);
		bindService(serviceintent, mServiceConnection, Context.BIND_AUTO_CREATE);

		msgReceiver = new MsgReceiver();
		IntentFilter intentFilter = new IntentFilter();
		// Service messages come on this action and fall through to the MsgType branch in
		// MsgReceiver.
		intentFilter.addAction("com.evdenex.communication.RECEIVER");
		intentFilter.addAction(ContactsPool.ACTION_CONTACTS_QUERYED);
		intentFilter.addAction(AboutActivity.ACTION_SETUP_DIALHOTLINE);
		intentFilter.addAction("com.evdenex.Watch.Receiver");
		registerReceiver(msgReceiver, intentFilter);
	}

	private ServiceConnection mServiceConnection = new ServiceConnection() {
		public void onServiceDisconnected(ComponentName name) {
			// Cleared so that DialNum and StopConnectDefault treat the service as gone.
			myService = null;
		}

		public void onServiceConnected(ComponentName name, IBinder service) {
			myService = ((NmblueService.MyBinder) service).getService();
			// Shows the link state at bind time; later changes arrive as MSG_ConnectChange
			// broadcasts.
			ShowConnectState(myService.BTIsConnected());
		}
	};

	// 拨号盘按键回调
	@Override
	public void onKeyDown(CharSequence v) {
		// Appends the key's text, so typed keys pile up left to right.
		tvNumber.setText(tvNumber.getText().toString() + v);
		PlayKeyTone(v.toString());
		UpdateContacts();
	}

	/**
	 * Plays the key tone chosen in Settings: 0 the key's own dtmf sound, 1 the beep, else none.
	 */
	private void PlayKeyTone(String key) {
		// The setting is stored as a string; with none saved the default "0" picks the dtmf tones.
		int option = Integer.parseInt(share.getString(SettingsAdapter.KEY_DTMFTONE, "0"));
		int res;
		if (option == 0) {
			// Indexed by the digit itself, e.g. key "5" gives dtmf[5]; key must be one digit, * or
			// #.
			int[] dtmf = { R.raw.dtmf0, R.raw.dtmf1, R.raw.dtmf2, R.raw.dtmf3, R.raw.dtmf4,
					R.raw.dtmf5, R.raw.dtmf6, R.raw.dtmf7, R.raw.dtmf8, R.raw.dtmf9 };
			res = key.equals("*") ? R.raw.dtmf11 : key.equals("#") ? R.raw.dtmf12
					: dtmf[Integer.parseInt(key)];
		} else if (option == 1) {
			res = R.raw.beep;
		} else {
			return;
		}
		// A new player for each press, released in onCompletion so players do not pile up; create
		// gives null when the sound cannot be prepared, and the press is then silent.
		MediaPlayer mp = MediaPlayer.create(this, res);
		if (mp != null) {
			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) {
					mp.release();
				}
			});
			mp.start();
		}
	}

	public void DeleteClick(View v) {
		String num = tvNumber.getText().toString();
		// On an empty number nothing changes and the list is not refreshed.
		if (num.length() > 0) {
			tvNumber.setText(num.substring(0, num.length() - 1));
			UpdateContacts();
		}
	}

	public void DialClick(View v) {
		// A typed number has no contact, so name and photo id are null.
		DialNum(tvNumber.getText().toString(), null, null);
	}

	public void ConnectClick(View v) {
		// The chosen device comes back in the REQUEST_CONNECT branch of onActivityResult.
		startActivityForResult(new Intent(this, DeviceListActivity.class), REQUEST_CONNECT);
	}

	public void SetupClick(View v) {
		startActivity(new Intent(this, SettingsActivity.class));
	}

	/**
	 * Sends the number to the box, with the saved outside-line prefix and a pause in front, and
	 * opens the in-call screen.
	 */
	public void DialNum(String number, String name, String photoId) {
		if (number == null || number.length() == 0) {
			Toast.makeText(this, R.string.PleaseInputNumber, Toast.LENGTH_SHORT).show();
			return;
		}
		// Every dial path stops here when the service is not bound yet or the box link is down.
		if (myService == null || !myService.BTIsConnected()) {
			Toast.makeText(this, R.string.PleaseConDev, Toast.LENGTH_SHORT).show();
			return;
		}
		String prefix = share.getString(SettingsAdapter.KEY_PREFIX, "");
		// E.g. prefix "9" and number "12345" give "9,12345"; an empty prefix leaves the number
		// unchanged, and DialActivity is shown the same string, prefix included.
		String dialstr = prefix.length() > 0 ? prefix + "," + number : number;
		myService.CMD_Dial(dialstr);
		Intent intent = new Intent(this, DialActivity.class);
		intent.putExtra("DialNum", dialstr);
		intent.putExtra("Name", name);
		intent.putExtra("PhotoID", photoId);
		startActivity(intent);
		// Clears the typed digits, and UpdateContacts then lists every contact again.
		tvNumber.setText("");
		UpdateContacts();
	}

	/**
	 * Shows the contacts whose number holds the typed digits, or whose name's keypad digits or
	 * initials' keypad digits start with them; all of them when nothing is typed.
	 */
	private void UpdateContacts() {
		String num = tvNumber.getText().toString();
		// The application's shared ContactInfo objects; setMatchedType below changes them for
		// every other user of that list as well.
		List<ContactInfo> all = ((MyApplication) getApplication()).getContactInfo();
		// Cleared in place because ContactAdapter and the click listener hold this list.
		matchedContacts.clear();
		for (ContactInfo info : all) {
			if (num.length() == 0) {
				info.setMatchedType(ContactInfo.MATCHED_NONE);
			} else if (info.getPhoneNum() != null && info.getPhoneNum().contains(num)) {
				info.setMatchedType(ContactInfo.MATCHED_NUM);
			} else if (info.getMatchNum().startsWith(num) || info.getMatchNumHdr().startsWith(num)) {
				info.setMatchedType(ContactInfo.MATCHED_NAME);
			} else {
				// Contacts that match neither way are left out of the list.
				continue;
			}
			matchedContacts.add(info);
		}
		contactAdapter.notifyDataSetChanged();
	}

	private void LoadCallLog() {
		// Entries from DataBase come first and the phone's call log is appended after them when
		// KEY_MOBILLOG is on (default true), so the two are joined end to end and not merged by
		// date.
		List<CallLog> logs = new DataBase(this).GetCallLog();
		if (share.getBoolean(SettingsAdapter.KEY_MOBILLOG, true)) {
			logs.addAll(new CallLogDao(this).getCallLogs());
		}
		// A new adapter on each reload, so a position taken before a reload refers to the new
		// list.
		callLogAdapter = new CallLogAdapter(this, logs);
		lvCallLog.setAdapter(callLogAdapter);
	}

	private void ShowConnectState(boolean connected) {
		btconnect.setText(connected ? R.string.Connected : R.string.Disconnected);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A screen closed without a result gives null data, and every branch is then skipped.
		if (data == null) {
			return;
		}
		if (requestCode == REQUEST_CONNECT && resultCode == RESULT_OK && myService != null) {
			// The version extra decides the second argument, which is true only for "4".
			myService.UIConnectBTDevice(data.getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS),
					"4".equals(data.getStringExtra(DeviceListActivity.EXTRA_DEVICE_VER)));
		} else if (requestCode == REQUEST_DIALMOTHOD && (resultCode == 11 || resultCode == 12)) {
			String number = data.getStringExtra("infoPhones");
			DialNum(resultCode == 11 ? "0" + number : number, data.getStringExtra("infoName"),
					data.getStringExtra("photoid"));
		} else if (requestCode == REQUEST_CALLLOG && resultCode == RESULT_OK) {
			CallLog log = (CallLog) callLogAdapter.getItem(
					Integer.parseInt(data.getStringExtra(CallLogDialog.EXTRA_LISTID)));
			String item = data.getStringExtra(CallLogDialog.EXTRA_ITEM);
			// Branches on the exact label CallLogDialog returns: the first removes the entry by
			// its date and reloads the list, the second puts the number on screen for editing, and
			// the third dials it with "0" in front.
			if (item.equals("删除")) {
				new DataBase(this).updateLogIdBydate(String.valueOf(log.getDate()));
				LoadCallLog();
			} else if (item.equals("编辑")) {
				tvNumber.setText(log.getNumber());
				UpdateContacts();
			} else if (item.equals("加0拨出")) {
				DialNum("0" + log.getNumber(), log.getName(), String.valueOf(log.getPhotoId()));
			}
		}
	}

	public class MsgReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(ContactsPool.ACTION_CONTACTS_QUERYED)) {
				UpdateContacts();
			} else if (action.equals(AboutActivity.ACTION_SETUP_DIALHOTLINE)) {
				DialNum(intent.getStringExtra("phonenumber"), intent.getStringExtra("name"),
						intent.getStringExtra("photoid"));
			} else if (action.equals("com.evdenex.Watch.Receiver")) {
				// The watch message carries its type under "msgType", unlike the service's
				// "MsgType" key below.
				if (intent.getIntExtra("msgType", -1) == NmblueService.MSG_WatchDial) {
					DialNum(intent.getStringExtra("value"), null, null);
				}
			} else {
				// A missing type gives -1, which matches neither branch.
				int MsgType = intent.getIntExtra("MsgType", -1);
				if (MsgType == NmblueService.MSG_ConnectChange) {
					ShowConnectState(intent.getBooleanExtra("PhoneIsConnect", false));
				} else if (MsgType == NmblueService.MSG_HungUp) {
					// Reloads the call log after a hang-up so the call just ended is listed.
					LoadCallLog();
				}
			}
		}
	}

	private class ContactAdapter extends BaseAdapter {
		public int getCount() {
			return matchedContacts.size();
		}

		public Object getItem(int position) {
			return matchedContacts.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused as they are, and a row is inflated only when none is given.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.dialcontactitem, null);
			}
			ContactInfo info = matchedContacts.get(position);
			((TextView) convertView.findViewById(R.id.TvDialContactName)).setText(info.getName());
			((TextView) convertView.findViewById(R.id.TvNumAddr)).setText(info.getPhoneNum());
			return convertView;
		}
	}

	/**
	 * The contact photo stored under that photo id, or null for a null, empty or unknown id.
	 */
	public static Bitmap loadImageFromUrl(Context context, String photoId) {
		if (photoId == null || photoId.length() == 0) {
			return null;
		}
		Bitmap photo = null;
		// Looks up the Data row whose _ID equals the photo id and reads only its photo blob.
		Cursor cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
				new String[] { ContactsContract.CommonDataKinds.Photo.PHOTO },
				ContactsContract.Data._ID + " = ?", new String[] { photoId }, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				byte[] data = cursor.getBlob(0);
				if (data != null) {
					// decodeByteArray gives null for bytes it cannot decode, so such a photo comes
					// back as null.
					photo = BitmapFactory.decodeByteArray(data, 0, data.length);
				}
			}
			cursor.close();
		}
		return photo;
	}

	/**
	 * True only when the published dotted version is numerically higher, piece by piece.
	 */
	public static boolean HaveNewVer(String current, String published) {
		try {
			String[] cur = current.trim().split("\\.");
			String[] pub = published.trim().split("\\.");
			// Missing pieces count as 0: "1.2" against "1.2.0" is equal and gives false, while
			// "1.2" against "1.10" compares 2 with 10 and gives true.
			for (int i = 0; i < Math.max(cur.length, pub.length); i++) {
				int c = i < cur.length ? Integer.parseInt(cur[i]) : 0;
				int p = i < pub.length ? Integer.parseInt(pub[i]) : 0;
				if (p != c) {
					return p > c;
				}
			}
		} catch (Exception e) {
			// A null string or a piece that is not a number ends up here, and the result is false.
			Log.w(TAG, "HaveNewVer " + e);
		}
		return false;
	}

	/**
	 * Drops the box's link through the bound service, stops auto-connect and forgets the default.
	 */
	public static void StopConnectDefault(boolean isBle) {
		// Does nothing while no service is bound.
		if (myService != null) {
			if (isBle) {
				myService.disconnect();
			} else {
				myService.DesconnectBTDevice_BT2();
			}
			myService.setAutoConnect(false);
			// commit writes the removal synchronously, so the saved box is already gone when this
			// method returns.
			myService.getSharedPreferences("perference", Context.MODE_PRIVATE).edit()
					.remove("LastLinkDevAddress").remove("DevType").commit();
		}
	}

	@Override
	protected void onDestroy() {
		// Unbinding leaves the started service running; the receiver registered in onCreate is
		// removed as well.
		unbindService(mServiceConnection);
		unregisterReceiver(msgReceiver);
		super.onDestroy();
	}
}
