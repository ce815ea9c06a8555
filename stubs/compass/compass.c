/*
 * compass.c: stands in for the missing native library "compass" (libcompass.so) that
 * manage/GeoManager (mapQuery, mapLoad, mapUnload) and manage/ReviewManager (reviewsLoad,
 * reviewsUnload, reviewsFeedRevers) load with System.loadLibrary("compass"). Plain C and JNI, no
 * other libraries; the Maven build compiles it for this machine into target/native/libcompass.so.
 *
 * It reads the region data files that stubs/server/LocalServer.java puts into a region's data zip
 * (entries "map" and "reviews", which RegionsDownloader extracts to
 * <external files>/mapdata/<id>.map_map and <id>.map_reviews). One record per line:
 *   map:     x TAB y TAB type TAB reviews TAB has-pass(0|1) TAB <Point JSON>
 *   reviews: bssid-key TAB ssid-key TAB <Review JSON>        (newest first)
 * All pure ASCII; keys are JSON string contents: '"' and '\\' escaped, controls and non-ASCII as \uXXXX.
 * Answers are JSON arrays as Square(String, String) and ReviewManager.getReviews parse them.
 *
 * Under Robolectric every sandbox is its own class loader, and the JDK lets only one class loader
 * load a library file. So that each sandbox can load this one, JNI_OnLoad has a thread take the
 * file's name off the JDK's list of loaded names once the load is registered (JDK 17 keeps it in
 * jdk.internal.loader.NativeLibraries.loadedLibraryNames, guarded by its monitor); where that
 * list is not found, nothing changes.
 */
#define _GNU_SOURCE
#include <dlfcn.h>
#include <jni.h>
#include <locale.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

enum { KIND_MAP, KIND_REVIEWS };

static JavaVM *jvm;
static char self_path[4096];

static void *forget_self(void *arg)
{
	JNIEnv *env;
	(void) arg;
	if ((*jvm)->AttachCurrentThreadAsDaemon(jvm, (void **) &env, NULL) != JNI_OK) return NULL;
	jclass c = (*env)->FindClass(env, "jdk/internal/loader/NativeLibraries");
	jfieldID f = c ? (*env)->GetStaticFieldID(env, c, "loadedLibraryNames", "Ljava/util/Set;") : NULL;
	jobject set = f ? (*env)->GetStaticObjectField(env, c, f) : NULL;
	jclass sc = set ? (*env)->FindClass(env, "java/util/Set") : NULL;
	jmethodID rm = sc ? (*env)->GetMethodID(env, sc, "remove", "(Ljava/lang/Object;)Z") : NULL;
	if (rm && (*env)->MonitorEnter(env, set) == JNI_OK) { /* waits until the loading thread has registered the name */
		(*env)->CallBooleanMethod(env, set, rm, (*env)->NewStringUTF(env, self_path));
		(*env)->MonitorExit(env, set);
	}
	if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
	(*jvm)->DetachCurrentThread(jvm);
	return NULL;
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
	Dl_info info;
	pthread_t t;
	(void) reserved;
	jvm = vm;
	if (dladdr((void *) &forget_self, &info) && info.dli_fname) {
		snprintf(self_path, sizeof self_path, "%s", info.dli_fname);
		if (pthread_create(&t, NULL, forget_self, NULL) == 0) pthread_detach(t);
	}
	return JNI_VERSION_1_6;
}

typedef struct loaded {
	char name[512];       /* file name without directory */
	int kind;
	char *buf;            /* file content, lines split in place */
	char **lines;
	int count;
	struct loaded *next;
} loaded_t;

static loaded_t *files;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static locale_t c_locale; /* numbers are read and written the C way, whatever the JVM's locale */
static pthread_once_t once = PTHREAD_ONCE_INIT;

static void make_locale(void) { c_locale = newlocale(LC_NUMERIC_MASK, "C", (locale_t) 0); }

static locale_t use_c_locale(void)
{
	pthread_once(&once, make_locale);
	return c_locale ? uselocale(c_locale) : (locale_t) 0;
}

static void restore_locale(locale_t old) { if (old) uselocale(old); }

typedef struct { char *s; size_t n, cap; } sbuf_t;

static void sb_add(sbuf_t *b, const char *s, size_t n)
{
	if (b->n + n + 1 > b->cap) {
		size_t cap = b->cap ? b->cap : 1024;
		while (b->n + n + 1 > cap) cap *= 2;
		char *p = realloc(b->s, cap);
		if (!p) return;
		b->s = p;
		b->cap = cap;
	}
	memcpy(b->s + b->n, s, n);
	b->n += n;
	b->s[b->n] = 0;
}

static const char *base_name(const char *path)
{
	const char *s = strrchr(path, '/');
	return s ? s + 1 : path;
}

/* Java string as a key, as LocalServer's Json.esc writes it: '"' and '\\' escaped, printable ASCII
 * kept, the rest of the UTF-16 chars as \uXXXX. */
static char *key_of(JNIEnv *env, jstring js)
{
	if (!js) return strdup("");
	jsize n = (*env)->GetStringLength(env, js);
	const jchar *c = (*env)->GetStringChars(env, js, NULL);
	char *out = malloc((size_t) n * 6 + 1), *p = out;
	for (jsize i = 0; i < n; i++) {
		if (c[i] == '"' || c[i] == '\\') { *p++ = '\\'; *p++ = (char) c[i]; }
		else if (c[i] >= 0x20 && c[i] < 0x7F) *p++ = (char) c[i];
		else p += sprintf(p, "\\u%04x", (unsigned) c[i]);
	}
	*p = 0;
	(*env)->ReleaseStringChars(env, js, c);
	return out;
}

static char *utf_of(JNIEnv *env, jstring js)
{
	if (!js) return strdup("");
	const char *c = (*env)->GetStringUTFChars(env, js, NULL);
	char *s = strdup(c);
	(*env)->ReleaseStringUTFChars(env, js, c);
	return s;
}

static void free_file(loaded_t *f)
{
	free(f->buf);
	free(f->lines);
	free(f);
}

/* Removes the file of this kind with this name; 0 if one was there, -1 if not. Lock held. */
static int drop(const char *name, int kind)
{
	for (loaded_t **pp = &files; *pp; pp = &(*pp)->next)
		if ((*pp)->kind == kind && strcmp((*pp)->name, name) == 0) {
			loaded_t *f = *pp;
			*pp = f->next;
			free_file(f);
			return 0;
		}
	return -1;
}

/* Loads a data file (replacing one of the same name); the number of records, or -1. */
static jint load(JNIEnv *env, jstring jpath, int kind)
{
	char *path = utf_of(env, jpath);
	FILE *fp = fopen(path, "rb");
	if (!fp) { free(path); return -1; }
	loaded_t *f = calloc(1, sizeof *f);
	fseek(fp, 0, SEEK_END);
	long size = ftell(fp);
	fseek(fp, 0, SEEK_SET);
	f->buf = malloc((size_t) (size > 0 ? size : 0) + 1);
	size_t got = size > 0 ? fread(f->buf, 1, (size_t) size, fp) : 0;
	fclose(fp);
	f->buf[got] = 0;
	int cap = 16;
	f->lines = malloc(sizeof(char *) * cap);
	for (char *line = f->buf, *nl; line && *line; line = nl) {
		nl = strchr(line, '\n');
		if (nl) *nl++ = 0;
		if (!*line) continue;
		if (f->count == cap) f->lines = realloc(f->lines, sizeof(char *) * (cap *= 2));
		f->lines[f->count++] = line;
	}
	snprintf(f->name, sizeof f->name, "%s", base_name(path));
	f->kind = kind;
	free(path);
	pthread_mutex_lock(&lock);
	drop(f->name, kind);
	f->next = files;
	files = f;
	jint n = f->count;
	pthread_mutex_unlock(&lock);
	return n;
}

static jint unload(JNIEnv *env, jstring jname, int kind)
{
	char *name = utf_of(env, jname);
	pthread_mutex_lock(&lock);
	int r = drop(base_name(name), kind);
	pthread_mutex_unlock(&lock);
	free(name);
	return r;
}

/* Square numbers exactly as com.ixmeno.lib.exchange.map.Buratino computes them. */
static long long square_x(double x, int z)
{
	if (x > 180.0) x -= 360.0;
	return ((long long) ((x + 180) * 4294967296.0) / 360) >> (32 - (z - 1));
}

static long long square_y(double y, int z)
{
	return ((long long) ((90 - y) * 2147483648.0) / 180) >> (32 - (z - 1));
}

/* The map filter flags of PacketsWifi (1 all types, 4 not empty, 8 private with password, 16 public). */
static int passes(int flags, int type, int reviews, int pass)
{
	if ((flags & 4) && reviews == 0) return 0;
	if (!(flags & 1) && (flags & 24)) return ((flags & 16) && type == 2) || ((flags & 8) && pass);
	return 1;
}

static jstring answer(JNIEnv *env, sbuf_t *b)
{
	jstring r = (*env)->NewStringUTF(env, b->s ? b->s : "[]");
	free(b->s);
	return r;
}

JNIEXPORT jstring JNICALL Java_com_ixmeno_wifimapandreviews_manage_GeoManager_mapQuery(JNIEnv *env, jobject self,
	jstring jsquare, jint flags, jboolean offline_only)
{
	(void) self;
	(void) offline_only; /* every point here is offline already */
	locale_t old = use_c_locale();
	char *square = utf_of(env, jsquare);
	int z;
	long long sx, sy;
	sbuf_t b = {0};
	sb_add(&b, "[", 1);
	if (sscanf(square, "%d:%lld:%lld", &z, &sx, &sy) == 3 && z >= 1 && z <= 32) {
		int count = 0;
		double cx = 0, cy = 0;
		pthread_mutex_lock(&lock);
		for (loaded_t *f = files; f; f = f->next) {
			if (f->kind != KIND_MAP) continue;
			for (int i = 0; i < f->count; i++) {
				char *p = f->lines[i], *e;
				double x = strtod(p, &e);
				double y = strtod(e, &e);
				int type = (int) strtol(e, &e, 10), reviews = (int) strtol(e, &e, 10), pass = (int) strtol(e, &e, 10);
				if (*e != '\t' || square_x(x, z) != sx || square_y(y, z) != sy || !passes(flags, type, reviews, pass))
					continue;
				if (count++) sb_add(&b, ",", 1);
				sb_add(&b, e + 1, strlen(e + 1));
				cx += x;
				cy += y;
			}
		}
		pthread_mutex_unlock(&lock);
		if (z <= 9 && count > 1) { /* one bulk point, as the server answers at these zooms */
			char bulk[256];
			snprintf(bulk, sizeof bulk, "[{\"x\":%.7f,\"y\":%.7f,\"t\":\"b\",\"c\":%d,\"r\":3,\"p\":2,\"n\":\"\",\"offline\":1}",
				cx / count, cy / count, count);
			b.n = 0;
			sb_add(&b, bulk, strlen(bulk));
		}
	}
	sb_add(&b, "]", 1);
	free(square);
	restore_locale(old);
	return answer(env, &b);
}

JNIEXPORT jint JNICALL Java_com_ixmeno_wifimapandreviews_manage_GeoManager_mapLoad(JNIEnv *env, jobject self, jstring path)
{
	(void) self;
	return load(env, path, KIND_MAP);
}

JNIEXPORT jint JNICALL Java_com_ixmeno_wifimapandreviews_manage_GeoManager_mapUnload(JNIEnv *env, jobject self, jstring name)
{
	(void) self;
	return unload(env, name, KIND_MAP);
}

JNIEXPORT jint JNICALL Java_com_ixmeno_wifimapandreviews_manage_ReviewManager_reviewsLoad(JNIEnv *env, jobject self, jstring path)
{
	(void) self;
	return load(env, path, KIND_REVIEWS);
}

JNIEXPORT jint JNICALL Java_com_ixmeno_wifimapandreviews_manage_ReviewManager_reviewsUnload(JNIEnv *env, jobject self, jstring name)
{
	(void) self;
	return unload(env, name, KIND_REVIEWS);
}

/* Reviews of one network (bssid and ssid), newest first, from offset, at most size of them. */
JNIEXPORT jstring JNICALL Java_com_ixmeno_wifimapandreviews_manage_ReviewManager_reviewsFeedRevers(JNIEnv *env, jobject self,
	jstring jbssid, jstring jssid, jint offset, jint size)
{
	(void) self;
	char *bssid = key_of(env, jbssid), *ssid = key_of(env, jssid);
	size_t lb = strlen(bssid), ls = strlen(ssid);
	int seen = 0, put = 0;
	sbuf_t b = {0};
	sb_add(&b, "[", 1);
	pthread_mutex_lock(&lock);
	for (loaded_t *f = files; f; f = f->next) {
		if (f->kind != KIND_REVIEWS) continue;
		for (int i = 0; i < f->count && put < size; i++) {
			const char *p = f->lines[i];
			if (strncmp(p, bssid, lb) || p[lb] != '\t' || strncmp(p + lb + 1, ssid, ls) || p[lb + 1 + ls] != '\t')
				continue;
			if (seen++ < offset) continue;
			if (put++) sb_add(&b, ",", 1);
			sb_add(&b, p + lb + ls + 2, strlen(p + lb + ls + 2));
		}
	}
	pthread_mutex_unlock(&lock);
	sb_add(&b, "]", 1);
	free(bssid);
	free(ssid);
	return answer(env, &b);
}
