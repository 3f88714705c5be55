/*
 * Stand-in for the native library "sppfw", the box vendor's firmware-update engine (outside code
 * that can't be had here; its device protocol is the vendor's). It serves
 * com.evdenex.update.spp.fw.UpdateFwActivity:
 *   private native void startUpdateFlow(String fwfile)  - runs the whole flow on the calling
 *       thread (UpdateFwActivity's ThreadUpdate) and returns when it has ended;
 *   private native void onRecvData(byte[] data, int len) - the box's replies, from SPPObj's
 *       receive thread; they are kept (the last REPLY_MAX bytes) but the flow does not wait on them.
 * and calls back on the activity
 *   int CallBackUpdateEvent(int event, int value, String text)
 *   boolean CallBackSendData(byte[] data, int len)  - false when the write to the box failed.
 *
 * Events: 1 = a step, value indexes str_jni_msg; 2 = the firmware size in bytes; 3 = the bytes
 * sent so far (after each chunk); 4 = the end, value indexes str_jni_msg.
 * The flow: event 1 (0), read the file (event 4 (4) when it can't be read or is empty), event 2
 * (size), event 1 (1), the file in CHUNK-byte pieces through CallBackSendData with event 3 after
 * each, then event 4 (2), or event 4 (3) when a send fails or the file can't be read to its end.
 *
 * str_jni_msg (res/values string-array), by index:
 *   0 "Update start", 1 "Sending firmware", 2 "Update success", 3 "Update failed",
 *   4 "Cannot read firmware file"
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <string.h>

#define CHUNK 512
#define REPLY_MAX 256

enum { MSG_START, MSG_SENDING, MSG_SUCCESS, MSG_FAILED, MSG_NO_FILE };
static const char *msg_text[] = { "Update start", "Sending firmware", "Update success",
	"Update failed", "Cannot read firmware file" };

static pthread_mutex_t reply_lock = PTHREAD_MUTEX_INITIALIZER;
static unsigned char reply[REPLY_MAX];
static int reply_len;

/* Calls CallBackUpdateEvent; returns 0 when a Java exception is pending. */
static int event(JNIEnv *env, jobject obj, jmethodID cb, int ev, int val, const char *text)
{
	jstring s = (*env)->NewStringUTF(env, text);
	if (s == NULL)
		return 0;
	(*env)->CallIntMethod(env, obj, cb, ev, val, s);
	(*env)->DeleteLocalRef(env, s);
	return !(*env)->ExceptionCheck(env);
}

JNIEXPORT void JNICALL
Java_com_evdenex_update_spp_fw_UpdateFwActivity_startUpdateFlow(JNIEnv *env, jobject obj, jstring fwfile)
{
	jclass cls = (*env)->GetObjectClass(env, obj);
	jmethodID onEvent = (*env)->GetMethodID(env, cls, "CallBackUpdateEvent", "(IILjava/lang/String;)I");
	jmethodID onSend = (*env)->GetMethodID(env, cls, "CallBackSendData", "([BI)Z");
	const char *path;
	FILE *f;
	long size, sent = 0;
	int end = MSG_SUCCESS;
	unsigned char buf[CHUNK];
	jbyteArray chunk;
	char text[64];

	if (onEvent == NULL || onSend == NULL)
		return; /* NoSuchMethodError is pending */
	if (!event(env, obj, onEvent, 1, MSG_START, msg_text[MSG_START]))
		return;
	pthread_mutex_lock(&reply_lock);
	reply_len = 0;
	pthread_mutex_unlock(&reply_lock);

	path = fwfile ? (*env)->GetStringUTFChars(env, fwfile, NULL) : NULL;
	f = path ? fopen(path, "rb") : NULL;
	if (path)
		(*env)->ReleaseStringUTFChars(env, fwfile, path);
	size = -1;
	if (f && fseek(f, 0, SEEK_END) == 0) {
		size = ftell(f);
		rewind(f);
	}
	if (size <= 0) {
		if (f)
			fclose(f);
		event(env, obj, onEvent, 4, MSG_NO_FILE, msg_text[MSG_NO_FILE]);
		return;
	}
	snprintf(text, sizeof text, "%ld", size);
	if (!event(env, obj, onEvent, 2, (int)size, text)
			|| !event(env, obj, onEvent, 1, MSG_SENDING, msg_text[MSG_SENDING])) {
		fclose(f);
		return;
	}
	chunk = (*env)->NewByteArray(env, CHUNK);
	if (chunk == NULL) {
		fclose(f);
		return;
	}
	while (sent < size) {
		size_t n = fread(buf, 1, CHUNK, f);
		jboolean ok;
		if (n == 0) {
			end = MSG_FAILED; /* the file ended or failed before its size */
			break;
		}
		(*env)->SetByteArrayRegion(env, chunk, 0, (jsize)n, (const jbyte *)buf);
		ok = (*env)->CallBooleanMethod(env, obj, onSend, chunk, (jint)n);
		if ((*env)->ExceptionCheck(env))
			break;
		if (!ok) {
			end = MSG_FAILED;
			break;
		}
		sent += n;
		snprintf(text, sizeof text, "%ld", sent);
		if (!event(env, obj, onEvent, 3, (int)sent, text))
			break;
	}
	fclose(f);
	(*env)->DeleteLocalRef(env, chunk);
	if (!(*env)->ExceptionCheck(env))
		event(env, obj, onEvent, 4, end, msg_text[end]);
}

JNIEXPORT void JNICALL
Java_com_evdenex_update_spp_fw_UpdateFwActivity_onRecvData(JNIEnv *env, jobject obj, jbyteArray data, jint len)
{
	jsize n, off = 0;
	(void)obj;
	if (data == NULL || len <= 0)
		return;
	n = (*env)->GetArrayLength(env, data);
	if (len < n)
		n = len;
	if (n > REPLY_MAX) {
		off = n - REPLY_MAX;
		n = REPLY_MAX;
	}
	pthread_mutex_lock(&reply_lock);
	if (reply_len + n > REPLY_MAX) { /* keep the newest bytes */
		int keep = REPLY_MAX - n;
		memmove(reply, reply + reply_len - keep, keep);
		reply_len = keep;
	}
	(*env)->GetByteArrayRegion(env, data, off, n, (jbyte *)(reply + reply_len));
	reply_len += n;
	pthread_mutex_unlock(&reply_lock);
}
