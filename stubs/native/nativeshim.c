/* Host stand-in: the host's native side of native driver shims (NativeDriverShim, NativeSubscriptionShim,
   NativePublicationShim, NativeQuery) and of the SAX bridges JavaToNativeSAX and NativeToJavaSAX. */
#define _GNU_SOURCE
#include <jni.h>
#include <dlfcn.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include "nativeshim.h"

#define ENG "com/novell/nds/dirxml/engine/"
#define XDOC "Lcom/novell/nds/dirxml/driver/XmlDocument;"
#define XQP "Lcom/novell/nds/dirxml/driver/XmlQueryProcessor;"

/* The handle Java holds for a loaded shim (driver, subscription and publication handle alike). */
typedef struct hshim { void *lib; const ns_shim *ops; void *inst; } hshim;
/* An engine query or command processor lent to the shim for one call. */
typedef struct jcb { jobject obj; hshim *h; } jcb;
/* A native document being built from JavaToNativeSAX events. */
typedef struct bld { ns_node *doc, *cur; } bld;

#define H(h) ((hshim *) (intptr_t) (h))
#define B(b) ((bld *) (intptr_t) (b))
#define EXC(env) ((*env)->ExceptionCheck(env))

static JavaVM *vm;
static jclass cJ2N, cN2J, cDoc, cNQ, cSub, cPub;
static jmethodID mJ2N, mParseFor, mN2J, mDoc, mGetDoc, mSetDoc, mNQ, mSub, mPub, mQuery, mExec;
static jmethodID mStartDoc, mEndDoc, mStartEl, mEndEl, mChars, mComment, mPI, mNotation, mEntity;

static jclass cls(JNIEnv *env, const char *name)
{
	jclass c = (*env)->FindClass(env, name), g = c ? (*env)->NewGlobalRef(env, c) : NULL;
	(*env)->DeleteLocalRef(env, c);
	return g;
}

/* Looks the classes up once, from a native of an engine class so the engine's loader is used. */
static int setup(JNIEnv *env)
{
	static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
	pthread_mutex_lock(&mu);
	if (!vm && (cJ2N = cls(env, ENG "JavaToNativeSAX")) && (cN2J = cls(env, ENG "NativeToJavaSAX"))
	    && (cDoc = cls(env, "com/novell/nds/dirxml/driver/XmlDocument")) && (cNQ = cls(env, ENG "NativeQuery"))
	    && (cSub = cls(env, ENG "NativeSubscriptionShim")) && (cPub = cls(env, ENG "NativePublicationShim"))) {
		jclass qp = (*env)->FindClass(env, "com/novell/nds/dirxml/driver/XmlQueryProcessor");
		jclass cp = (*env)->FindClass(env, "com/novell/nds/dirxml/driver/XmlCommandProcessor");
		mJ2N = (*env)->GetMethodID(env, cJ2N, "<init>", "(" XDOC ")V");
		mParseFor = (*env)->GetMethodID(env, cJ2N, "parseForNative", "(J)V");
		mN2J = (*env)->GetMethodID(env, cN2J, "<init>", "(J)V");
		mDoc = (*env)->GetMethodID(env, cDoc, "<init>", "(Lorg/xml/sax/Parser;Lorg/xml/sax/InputSource;)V");
		mGetDoc = (*env)->GetMethodID(env, cDoc, "getDocument", "()Lorg/w3c/dom/Document;");
		mSetDoc = (*env)->GetMethodID(env, cDoc, "setDocument", "(Lorg/w3c/dom/Document;)V");
		mNQ = (*env)->GetMethodID(env, cNQ, "<init>", "(J)V");
		mSub = (*env)->GetMethodID(env, cSub, "<init>", "(J)V");
		mPub = (*env)->GetMethodID(env, cPub, "<init>", "(JL" ENG "NativeDriverShim;)V");
		mQuery = (*env)->GetMethodID(env, qp, "query", "(" XDOC ")" XDOC);
		mExec = (*env)->GetMethodID(env, cp, "execute", "(" XDOC XQP ")" XDOC);
		mStartDoc = (*env)->GetMethodID(env, cN2J, "startDocument", "()V");
		mEndDoc = (*env)->GetMethodID(env, cN2J, "endDocument", "()V");
		mStartEl = (*env)->GetMethodID(env, cN2J, "startElement", "(Ljava/lang/String;[CI)V");
		mEndEl = (*env)->GetMethodID(env, cN2J, "endElement", "(Ljava/lang/String;)V");
		mChars = (*env)->GetMethodID(env, cN2J, "characters", "([CII)V");
		mComment = (*env)->GetMethodID(env, cN2J, "comment", "(Ljava/lang/String;)V");
		mPI = (*env)->GetMethodID(env, cN2J, "processingInstruction", "(Ljava/lang/String;Ljava/lang/String;)V");
		mNotation = (*env)->GetMethodID(env, cN2J, "notationDecl",
			"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
		mEntity = (*env)->GetMethodID(env, cN2J, "unparsedEntityDecl",
			"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
		if (!EXC(env))
			(*env)->GetJavaVM(env, &vm);
	}
	pthread_mutex_unlock(&mu);
	return vm != NULL;
}

/* ---- strings: Java UTF-16 <-> native UTF-8 ---- */

static char *u8(const jchar *s, jsize n)
{
	unsigned char *o = malloc(n * 3 + 1), *p = o;
	for (jsize i = 0; i < n; i++) {
		unsigned c = s[i];
		if (c >= 0xD800 && c < 0xDC00 && i + 1 < n && s[i + 1] >= 0xDC00 && s[i + 1] < 0xE000)
			c = 0x10000 + ((c - 0xD800) << 10) + (s[++i] - 0xDC00);
		if (c < 0x80)
			*p++ = c;
		else {
			int k = c < 0x800 ? 1 : c < 0x10000 ? 2 : 3;
			*p++ = "\0\xC0\xE0\xF0"[k] | (c >> 6 * k);
			while (k--)
				*p++ = 0x80 | ((c >> 6 * k) & 0x3F);
		}
	}
	*p = 0;
	return (char *) o;
}

static jchar *u16(const char *s, jsize *len)
{
	const unsigned char *p = (const unsigned char *) s;
	jchar *o = malloc((strlen(s) + 1) * sizeof *o);
	jsize k = 0;
	while (*p) {
		unsigned c = *p++;
		int more = c >= 0xF0 ? 3 : c >= 0xE0 ? 2 : c >= 0xC0 ? 1 : 0;
		if (more)
			c &= 0x3F >> more;
		while (more-- && (*p & 0xC0) == 0x80)
			c = c << 6 | (*p++ & 0x3F);
		if (c >= 0x10000) {
			o[k++] = 0xD800 | (c - 0x10000) >> 10;
			o[k++] = 0xDC00 | (c & 0x3FF);
		} else
			o[k++] = c;
	}
	*len = k;
	return o;
}

static jstring jstr(JNIEnv *env, const char *s)
{
	jsize n;
	jchar *u;
	jstring r;
	if (!s)
		return NULL;
	u = u16(s, &n);
	r = (*env)->NewString(env, u, n);
	free(u);
	return r;
}

/* One NUL-terminated string of a Java char[] from *at on; *at moves past its NUL. */
static char *u8z(const jchar *a, jsize len, jsize *at)
{
	jsize s = *at, e = s;
	while (e < len && a[e])
		e++;
	*at = e + 1;
	return u8(a + s, e - s);
}

static char *u8arr(JNIEnv *env, jcharArray arr)
{
	jsize at = 0, len;
	jchar *a;
	char *r;
	if (!arr)
		return NULL;
	len = (*env)->GetArrayLength(env, arr);
	a = (*env)->GetCharArrayElements(env, arr, NULL);
	r = u8z(a, len, &at);
	(*env)->ReleaseCharArrayElements(env, arr, a, JNI_ABORT);
	return r;
}

static void unref(JNIEnv *env, jobject o)
{
	if (o)
		(*env)->DeleteLocalRef(env, o);
}

/* ---- Java document -> native tree: JavaToNativeSAX.parseForNative fires the natives below ---- */

static ns_node *to_native(JNIEnv *env, jobject jdoc)
{
	bld b;
	jobject j;
	if (!jdoc || EXC(env))
		return NULL;
	b.doc = b.cur = ns_add(NULL, NS_DOC, NULL, NULL);
	j = (*env)->NewObject(env, cJ2N, mJ2N, jdoc);
	if (j)
		(*env)->CallVoidMethod(env, j, mParseFor, (jlong) (intptr_t) &b);
	unref(env, j);
	if (EXC(env)) {
		ns_free(b.doc);
		return NULL;
	}
	return b.doc;
}

JNIEXPORT void JNICALL Java_com_novell_nds_dirxml_engine_JavaToNativeSAX_startDocument(JNIEnv *env, jobject self, jlong b)
{
}

JNIEXPORT void JNICALL Java_com_novell_nds_dirxml_engine_JavaToNativeSAX_endDocument(JNIEnv *env, jobject self, jlong b)
{
}

JNIEXPORT void JNICALL Java_com_novell_nds_dirxml_engine_JavaToNativeSAX_startElement(JNIEnv *env, jobject self, jlong b,
	jcharArray name, jcharArray attrs, jint count)
{
	ns_node *e = ns_add(B(b)->cur, NS_ELEM, NULL, NULL);
	e->name = u8arr(env, name);
	if (count > 0) {
		jsize at = 0, len = (*env)->GetArrayLength(env, attrs);
		jchar *a = (*env)->GetCharArrayElements(env, attrs, NULL);
		for (jint i = 0; i < count; i++) {
			char *n = u8z(a, len, &at), *t = u8z(a, len, &at), *v = u8z(a, len, &at);
			ns_set_attr(e, n, t, v);
			free(n);
			free(t);
			free(v);
		}
		(*env)->ReleaseCharArrayElements(env, attrs, a, JNI_ABORT);
	}
	B(b)->cur = e;
}

JNIEXPORT void JNICALL Java_com_novell_nds_dirxml_engine_JavaToNativeSAX_endElement(JNIEnv *env, jobject self, jlong b,
	jcharArray name)
{
	if (B(b)->cur->parent)
		B(b)->cur = B(b)->cur->parent;
}

JNIEXPORT void JNICALL Java_com_novell_nds_dirxml_engine_JavaToNativeSAX_characters(JNIEnv *env, jobject self, jlong b,
	jcharArray data, jint start, jint length)
{
	ns_node *last = B(b)->cur->last;
	jchar *a = malloc((length + 1) * sizeof *a);
	char *s;
	(*env)->GetCharArrayRegion(env, data, start, length, a);
	s = u8(a, length);
	free(a);
	if (last && last->kind == NS_TEXT) {	/* adjacent runs make one text node */
		last->text = realloc(last->text, strlen(last->text) + strlen(s) + 1);
		strcat(last->text, s);
		free(s);
	} else
		ns_add(B(b)->cur, NS_TEXT, NULL, NULL)->text = s;
}

JNIEXPORT void JNICALL Java_com_novell_nds_dirxml_engine_JavaToNativeSAX_comment(JNIEnv *env, jobject self, jlong b,
	jcharArray text)
{
	ns_add(B(b)->cur, NS_COMMENT, NULL, NULL)->text = u8arr(env, text);
}

JNIEXPORT void JNICALL Java_com_novell_nds_dirxml_engine_JavaToNativeSAX_processingInstruction(JNIEnv *env, jobject self,
	jlong b, jcharArray target, jcharArray data)
{
	ns_node *n = ns_add(B(b)->cur, NS_PI, NULL, NULL);
	n->name = u8arr(env, target);
	n->text = u8arr(env, data);
}

JNIEXPORT void JNICALL Java_com_novell_nds_dirxml_engine_JavaToNativeSAX_notationDecl(JNIEnv *env, jobject self, jlong b,
	jcharArray name, jcharArray publicId, jcharArray systemId)
{
	ns_node *n = ns_add(B(b)->doc, NS_NOTATION, NULL, NULL);
	n->name = u8arr(env, name);
	n->text = u8arr(env, publicId);
	n->sys = u8arr(env, systemId);
}

JNIEXPORT void JNICALL Java_com_novell_nds_dirxml_engine_JavaToNativeSAX_unparsedEntityDecl(JNIEnv *env, jobject self,
	jlong b, jcharArray name, jcharArray publicId, jcharArray systemId, jcharArray notationName)
{
	ns_node *n = ns_add(B(b)->doc, NS_ENTITY, NULL, NULL);
	n->name = u8arr(env, name);
	n->text = u8arr(env, publicId);
	n->sys = u8arr(env, systemId);
	n->notation = u8arr(env, notationName);
}

/* ---- native tree -> Java document: NativeToJavaSAX.parse replays the tree ---- */

static jcharArray attr_data(JNIEnv *env, const ns_node *e)
{
	jsize total = 0, n;
	jchar *buf = NULL;
	jcharArray arr;
	for (int i = 0; i < e->nattrs; i++) {
		const char *s[3] = { e->attrs[i].name, e->attrs[i].type, e->attrs[i].value };
		for (int k = 0; k < 3; k++) {
			jchar *u = u16(s[k] ? s[k] : "", &n);
			buf = realloc(buf, (total + n + 1) * sizeof *buf);
			memcpy(buf + total, u, n * sizeof *u);
			total += n;
			buf[total++] = 0;
			free(u);
		}
	}
	arr = (*env)->NewCharArray(env, total);
	if (arr && total)
		(*env)->SetCharArrayRegion(env, arr, 0, total, buf);
	free(buf);
	return arr;
}

static void replay(JNIEnv *env, jobject p, const ns_node *n)
{
	for (; n && !EXC(env); n = n->next) {
		jobject a = NULL, b = NULL, c = NULL, d = NULL;
		jsize len;
		switch (n->kind) {
		case NS_ELEM:
			a = jstr(env, n->name);
			b = attr_data(env, n);
			(*env)->CallVoidMethod(env, p, mStartEl, a, b, (jint) n->nattrs);
			replay(env, p, n->first);
			if (!EXC(env))
				(*env)->CallVoidMethod(env, p, mEndEl, a);
			break;
		case NS_TEXT: {
			jchar *u = u16(n->text ? n->text : "", &len);
			b = (*env)->NewCharArray(env, len);
			(*env)->SetCharArrayRegion(env, b, 0, len, u);
			free(u);
			(*env)->CallVoidMethod(env, p, mChars, b, 0, len);
			break;
		}
		case NS_COMMENT:
			a = jstr(env, n->text);
			(*env)->CallVoidMethod(env, p, mComment, a);
			break;
		case NS_PI:
			a = jstr(env, n->name);
			b = jstr(env, n->text);
			(*env)->CallVoidMethod(env, p, mPI, a, b);
			break;
		case NS_NOTATION:
			a = jstr(env, n->name);
			b = jstr(env, n->text);
			c = jstr(env, n->sys);
			(*env)->CallVoidMethod(env, p, mNotation, a, b, c);
			break;
		case NS_ENTITY:
			a = jstr(env, n->name);
			b = jstr(env, n->text);
			c = jstr(env, n->sys);
			d = jstr(env, n->notation);
			(*env)->CallVoidMethod(env, p, mEntity, a, b, c, d);
			break;
		}
		unref(env, a);
		unref(env, b);
		unref(env, c);
		unref(env, d);
	}
}

JNIEXPORT void JNICALL Java_com_novell_nds_dirxml_engine_NativeToJavaSAX_parse(JNIEnv *env, jobject self, jlong papi)
{
	const ns_node *doc = (const ns_node *) (intptr_t) papi;
	if (!setup(env))
		return;
	(*env)->CallVoidMethod(env, self, mStartDoc);
	replay(env, self, doc->first);
	if (!EXC(env))
		(*env)->CallVoidMethod(env, self, mEndDoc);
}

/* new XmlDocument(new NativeToJavaSAX(doc), null), read into its DOM at once and then kept as that
   DOM only, so nothing on the Java side refers to the tree once the caller frees it. */
static jobject to_java(JNIEnv *env, const ns_node *doc)
{
	jobject p, x = NULL, dom;
	if (!doc || EXC(env))
		return NULL;
	p = (*env)->NewObject(env, cN2J, mN2J, (jlong) (intptr_t) doc);
	if (p)
		x = (*env)->NewObject(env, cDoc, mDoc, p, NULL);
	if (x) {
		dom = (*env)->CallObjectMethod(env, x, mGetDoc);
		if (!EXC(env))
			(*env)->CallVoidMethod(env, x, mSetDoc, dom);
		unref(env, dom);
	}
	unref(env, p);
	if (EXC(env)) {
		unref(env, x);
		return NULL;
	}
	return x;
}

/* Frees the call's trees and hands the shim's answer to Java. */
static jobject answer(JNIEnv *env, ns_node *in, ns_node *out)
{
	jobject r = to_java(env, out);
	ns_free(in);
	ns_free(out);
	return r;
}

/* ---- the engine's processors, called by the shim (from any thread) ---- */

static JNIEnv *env_get(int *attached)
{
	JNIEnv *env;
	*attached = (*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) == JNI_EDETACHED;
	if (*attached)
		(*vm)->AttachCurrentThread(vm, (void **) &env, NULL);
	return env;
}

static void env_done(JNIEnv *env, int attached)
{
	if (attached) {
		if (EXC(env))
			(*env)->ExceptionDescribe(env);
		(*vm)->DetachCurrentThread(vm);
	}
}

static ns_node *host_query(void *qp, const ns_node *q)
{
	jcb *cb = qp;
	int att;
	JNIEnv *env = env_get(&att);
	jobject jq = to_java(env, q), jr = NULL;
	ns_node *r;
	if (jq)
		jr = (*env)->CallObjectMethod(env, cb->obj, mQuery, jq);
	r = to_native(env, jr);
	unref(env, jq);
	unref(env, jr);
	env_done(env, att);
	return r;
}

static ns_node *host_execute(void *cp, const ns_node *doc)
{
	jcb *cb = cp;
	int att;
	JNIEnv *env = env_get(&att);
	jobject jd = to_java(env, doc), nq = NULL, jr = NULL;
	ns_node *r;
	if (jd)
		nq = (*env)->NewObject(env, cNQ, mNQ, (jlong) (intptr_t) cb->h);
	if (nq)
		jr = (*env)->CallObjectMethod(env, cb->obj, mExec, jd, nq);
	r = to_native(env, jr);
	unref(env, jd);
	unref(env, nq);
	unref(env, jr);
	env_done(env, att);
	return r;
}

static const ns_host host = { host_query, host_execute };

/* ---- NativeDriverShim ---- */

static void *open_in(const char *dir, const char *file)
{
	char path[4096];
	snprintf(path, sizeof path, "%s/%s", dir, file);
	return dlopen(path, RTLD_NOW | RTLD_LOCAL);
}

/* lib<name>.so from java.library.path, else from the folder of this library. */
static void *open_shim(JNIEnv *env, const char *name)
{
	char file[1024], *dirs = NULL, *dir, *save;
	void *lib = NULL;
	Dl_info di;
	jclass sys;
	jstring key, val;
	if (strchr(name, '/'))
		return dlopen(name, RTLD_NOW | RTLD_LOCAL);
	snprintf(file, sizeof file, "lib%s.so", name);
	sys = (*env)->FindClass(env, "java/lang/System");
	key = (*env)->NewStringUTF(env, "java.library.path");
	val = (*env)->CallStaticObjectMethod(env, sys, (*env)->GetStaticMethodID(env, sys, "getProperty",
		"(Ljava/lang/String;)Ljava/lang/String;"), key);
	if (!EXC(env) && val) {
		const char *v = (*env)->GetStringUTFChars(env, val, NULL);
		dirs = strdup(v);
		(*env)->ReleaseStringUTFChars(env, val, v);
	}
	for (dir = dirs ? strtok_r(dirs, ":", &save) : NULL; dir && !lib; dir = strtok_r(NULL, ":", &save))
		lib = open_in(dir, file);
	free(dirs);
	if (!lib && dladdr((void *) open_shim, &di) && di.dli_fname && strrchr(di.dli_fname, '/')) {
		char *here = strdup(di.dli_fname);
		*strrchr(here, '/') = 0;
		lib = open_in(here, file);
		free(here);
	}
	if (!lib)
		fprintf(stderr, "native driver %s: %s\n", name, dlerror());
	unref(env, sys);
	unref(env, key);
	unref(env, val);
	return lib;
}

JNIEXPORT jlong JNICALL Java_com_novell_nds_dirxml_engine_NativeDriverShim_nativeConstructor(JNIEnv *env, jobject self,
	jstring jname, jlongArray library)
{
	const char *name;
	void *lib;
	const ns_shim *(*entry)(void);
	hshim *h;
	jlong hl;
	if (!jname || !setup(env))
		return 0;
	name = (*env)->GetStringUTFChars(env, jname, NULL);
	lib = open_shim(env, name);
	(*env)->ReleaseStringUTFChars(env, jname, name);
	if (!lib)
		return 0;
	entry = (const ns_shim *(*)(void)) dlsym(lib, NS_ENTRY);
	h = calloc(1, sizeof *h);
	h->lib = lib;
	if (!entry || !(h->ops = entry()) || !(h->inst = h->ops->create(&host))) {
		free(h);
		dlclose(lib);
		return 0;
	}
	hl = (jlong) (intptr_t) lib;
	(*env)->SetLongArrayRegion(env, library, 0, 1, &hl);
	return (jlong) (intptr_t) h;
}

JNIEXPORT void JNICALL Java_com_novell_nds_dirxml_engine_NativeDriverShim_destroy(JNIEnv *env, jobject self,
	jlong h, jlong lib)
{
	if (!h)
		return;
	H(h)->ops->destroy(H(h)->inst);
	free(H(h));
	dlclose((void *) (intptr_t) lib);
}

JNIEXPORT jobject JNICALL Java_com_novell_nds_dirxml_engine_NativeDriverShim_getSubscriptionShim(JNIEnv *env, jobject self,
	jlong h)
{
	return h ? (*env)->NewObject(env, cSub, mSub, h) : NULL;
}

JNIEXPORT jobject JNICALL Java_com_novell_nds_dirxml_engine_NativeDriverShim_getPublicationShim(JNIEnv *env, jobject self,
	jlong h)
{
	return h ? (*env)->NewObject(env, cPub, mPub, h, self) : NULL;
}

/* Converts the engine's document, calls the shim with it and converts the answer back. */
#define CALL(fn, ...) \
	ns_node *in; \
	if (!h || !setup(env)) \
		return NULL; \
	in = to_native(env, doc); \
	if (EXC(env)) \
		return NULL; \
	return answer(env, in, H(h)->ops->fn(H(h)->inst, in, ##__VA_ARGS__));

JNIEXPORT jobject JNICALL Java_com_novell_nds_dirxml_engine_NativeDriverShim_init(JNIEnv *env, jobject self,
	jlong h, jobject doc)
{
	CALL(init)
}

JNIEXPORT jobject JNICALL Java_com_novell_nds_dirxml_engine_NativeDriverShim_getSchema(JNIEnv *env, jobject self,
	jlong h, jobject doc)
{
	CALL(get_schema)
}

JNIEXPORT jobject JNICALL Java_com_novell_nds_dirxml_engine_NativeDriverShim_shutdown(JNIEnv *env, jobject self,
	jlong h, jobject doc)
{
	CALL(shutdown)
}

/* ---- NativeSubscriptionShim, NativePublicationShim, NativeQuery ---- */

JNIEXPORT jobject JNICALL Java_com_novell_nds_dirxml_engine_NativeSubscriptionShim_init(JNIEnv *env, jobject self,
	jlong h, jobject doc)
{
	CALL(sub_init)
}

JNIEXPORT jobject JNICALL Java_com_novell_nds_dirxml_engine_NativeSubscriptionShim_execute(JNIEnv *env, jobject self,
	jlong h, jobject doc, jobject xqp)
{
	jcb cb = { NULL, H(h) };
	jobject r = NULL;
	ns_node *in, *out;
	if (!h || !setup(env))
		return NULL;
	in = to_native(env, doc);
	if (EXC(env))
		return NULL;
	cb.obj = xqp ? (*env)->NewGlobalRef(env, xqp) : NULL;
	out = H(h)->ops->sub_execute(H(h)->inst, in, &cb);
	r = answer(env, in, out);
	if (cb.obj)
		(*env)->DeleteGlobalRef(env, cb.obj);
	return r;
}

JNIEXPORT jobject JNICALL Java_com_novell_nds_dirxml_engine_NativePublicationShim_init(JNIEnv *env, jobject self,
	jlong h, jobject doc)
{
	CALL(pub_init)
}

JNIEXPORT jobject JNICALL Java_com_novell_nds_dirxml_engine_NativePublicationShim_start(JNIEnv *env, jobject self,
	jlong h, jobject xcp)
{
	jcb cb = { NULL, H(h) };
	jobject r;
	if (!h || !setup(env))
		return NULL;
	cb.obj = (*env)->NewGlobalRef(env, xcp);
	r = answer(env, NULL, H(h)->ops->pub_start(H(h)->inst, &cb));
	(*env)->DeleteGlobalRef(env, cb.obj);
	return r;
}

JNIEXPORT jobject JNICALL Java_com_novell_nds_dirxml_engine_NativeQuery_query(JNIEnv *env, jobject self,
	jlong h, jobject doc)
{
	CALL(query)
}
