/*
 * Stand-in for the native Lordaza engine (libcitymap), which is not in the project and which no
 * registry serves. It implements the native methods that the Java files declare and builds the map
 * screen through the Java bridge (MapUtils, Utils, LordazaButtonUtils, Kernel), as the engine does:
 * the offline map with its POIs and front image, a distance label, "Locate me" and "QR" buttons,
 * favourites, the data page and the purchase popup.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>

#define MAP_POINTER 1
#define BUTTON_LOCATE 2
#define BUTTON_QR 3
#define DATA_PAGE_POINTER 4
#define MAX_FAVOURITES 256

static jobject layout_ref, map_ref, label_ref, data_page_ref;
static int favourites[MAX_FAVOURITES];
static int favourite_count;

/* Calls a static method of a bridge class; NULL (with the Java exception pending) on failure. */
static jobject call(JNIEnv *env, const char *class_name, const char *name, const char *sig, ...)
{
	jclass cls = (*env)->FindClass(env, class_name);
	if (cls == NULL)
		return NULL;
	jmethodID method = (*env)->GetStaticMethodID(env, cls, name, sig);
	if (method == NULL)
		return NULL;
	va_list args;
	va_start(args, sig);
	jobject result = NULL;
	char ret = strchr(sig, ')')[1];
	if (ret == 'L')
		result = (*env)->CallStaticObjectMethodV(env, cls, method, args);
	else if (ret == 'Z')
		(*env)->CallStaticBooleanMethodV(env, cls, method, args);
	else
		(*env)->CallStaticVoidMethodV(env, cls, method, args);
	va_end(args);
	(*env)->DeleteLocalRef(env, cls);
	return result;
}

static jstring str(JNIEnv *env, const char *text)
{
	return (*env)->NewStringUTF(env, text);
}

static void keep(JNIEnv *env, jobject *ref, jobject value)
{
	if (*ref != NULL)
		(*env)->DeleteGlobalRef(env, *ref);
	*ref = value == NULL ? NULL : (*env)->NewGlobalRef(env, value);
}

static const char *U = "com/lordaza/engine/Utils";
static const char *M = "com/torririo/citymap/MapUtils";
static const char *B = "com/lordaza/engine/LordazaButtonUtils";

/* An engine button: text, size, margins and, with an action, a click that reaches buttonCallback. */
static jobject add_button(JNIEnv *env, int ptr, const char *text, float width, float left, float top, int action)
{
	jobject button = call(env, B, "createButton", "(I)Ljava/lang/Object;", ptr);
	if (button == NULL)
		return NULL;
	call(env, B, "setButtonText", "(Ljava/lang/Object;Ljava/lang/String;)V", button, str(env, text));
	call(env, B, "setButtonWidth", "(Ljava/lang/Object;F)V", button, (jdouble) width);
	call(env, B, "setButtonHeight", "(Ljava/lang/Object;F)V", button, (jdouble) 60);
	call(env, B, "setButtonMarginLeft", "(Ljava/lang/Object;F)V", button, (jdouble) left);
	call(env, B, "setButtonMarginTop", "(Ljava/lang/Object;F)V", button, (jdouble) top);
	if (action)
		call(env, B, "setButtonAction", "(Ljava/lang/Object;)V", button);
	call(env, U, "addView", "(Ljava/lang/Object;Ljava/lang/Object;)V", layout_ref, button);
	return button;
}

/* The screen's width or height, as Kernel keeps it. */
static jint kernel_size(JNIEnv *env, const char *getter)
{
	jclass kernel = (*env)->FindClass(env, "com/lordaza/engine/Kernel");
	jint size = (*env)->CallStaticIntMethod(env, kernel, (*env)->GetStaticMethodID(env, kernel, getter, "()I"));
	(*env)->DeleteLocalRef(env, kernel);
	return size;
}

static void favourite_list(char *out, size_t size)
{
	out[0] = '\0';
	for (int i = 0; i < favourite_count; i++) {
		size_t used = strlen(out);
		snprintf(out + used, size - used, i ? ",%d" : "%d", favourites[i]);
	}
}

JNIEXPORT void JNICALL Java_com_torririo_citymap_Main_systemMain(JNIEnv *env, jobject main, jobject layout, jstring lang)
{
	keep(env, &layout_ref, layout);
	jobject map = call(env, M, "createMap",
			"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)Ljava/lang/Object;",
			str(env, "256"), str(env, "map.mbtiles"), str(env, ".png"), str(env, "/CityMap"), str(env, "cover.png"), MAP_POINTER);
	if (map == NULL)
		return;
	keep(env, &map_ref, map);
	call(env, U, "addView", "(Ljava/lang/Object;Ljava/lang/Object;)V", layout, map);

	const char *lang_chars = (*env)->GetStringUTFChars(env, lang, NULL);
	const char *poi_lang = strcmp(lang_chars, "magyar") == 0 ? "hu" : "en";
	(*env)->ReleaseStringUTFChars(env, lang, lang_chars);
	char favs[MAX_FAVOURITES * 12];
	favourite_list(favs, sizeof favs);
	call(env, M, "loadPoiForCityMap",
			"(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V",
			map, str(env, "CityMap/poi.js"), str(env, "false"), str(env, favs), str(env, "false"), str(env, poi_lang), str(env, "-1"));
	if ((*env)->ExceptionCheck(env))
		return;
	/* The map is laid out at the screen size first, so that centring it knows its size. */
	jint width = kernel_size(env, "getWidth"), height = kernel_size(env, "getHeight");
	jclass view = (*env)->FindClass(env, "android/view/View");
	(*env)->CallVoidMethod(env, map, (*env)->GetMethodID(env, view, "layout", "(IIII)V"), 0, 0, width, height);
	call(env, M, "setZoom", "(Ljava/lang/Object;I)V", map, 14);
	call(env, M, "setCenter", "(Ljava/lang/Object;DD)V", map, 47.496111, 19.039722);
	jobject image = call(env, M, "getImageForMap", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/Object;Ljava/lang/String;)Ljava/lang/Object;",
			str(env, "false"), str(env, ""), map, str(env, "0"));
	if (image == NULL)
		return;
	call(env, U, "addView", "(Ljava/lang/Object;Ljava/lang/Object;)V", layout, image);

	keep(env, &label_ref, add_button(env, 0, "", 300, 10, 10, 0));
	add_button(env, BUTTON_LOCATE, "Locate%20me", 200, 10, 80, 1);
	add_button(env, BUTTON_QR, "QR", 120, 220, 80, 1);
}

JNIEXPORT void JNICALL Java_com_torririo_citymap_Main_killSystem(JNIEnv *env, jobject main)
{
	keep(env, &layout_ref, NULL);
	keep(env, &map_ref, NULL);
	keep(env, &label_ref, NULL);
	keep(env, &data_page_ref, NULL);
}

JNIEXPORT jboolean JNICALL Java_com_lordaza_engine_LordazaButtonUtils_buttonCallback(JNIEnv *env, jclass cls, jint ptr)
{
	if (ptr == BUTTON_LOCATE)
		call(env, M, "locateMe", "(Ljava/lang/Object;)V", map_ref);
	else if (ptr == BUTTON_QR)
		call(env, M, "startQRCodeReader", "()V");
	else
		return JNI_FALSE;
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_torririo_citymap_MapUtils_showDistance(JNIEnv *env, jclass cls, jstring distance)
{
	if (label_ref == NULL)
		return JNI_FALSE;
	call(env, B, "setButtonText", "(Ljava/lang/Object;Ljava/lang/String;)V", label_ref, distance);
	return JNI_TRUE;
}

/* Back key: an open data page goes first, else the map's info windows close. */
JNIEXPORT jboolean JNICALL Java_com_torririo_citymap_MapUtils_callBack(JNIEnv *env, jclass cls)
{
	if (data_page_ref != NULL) {
		call(env, U, "removeView", "(Ljava/lang/Object;Ljava/lang/Object;)V", layout_ref, data_page_ref);
		keep(env, &data_page_ref, NULL);
		return JNI_TRUE;
	}
	if (map_ref == NULL)
		return JNI_FALSE;
	call(env, M, "closeAllInfoBox", "(Ljava/lang/Object;)V", map_ref);
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_torririo_citymap_MapUtils_handleFavourite(JNIEnv *env, jclass cls, jint ptr, jint poi_id, jboolean pressed)
{
	int found = -1;
	for (int i = 0; i < favourite_count; i++)
		if (favourites[i] == poi_id)
			found = i;
	if (pressed && found < 0 && favourite_count < MAX_FAVOURITES)
		favourites[favourite_count++] = poi_id;
	if (!pressed && found >= 0)
		favourites[found] = favourites[--favourite_count];
	char id[16];
	snprintf(id, sizeof id, "%d", poi_id);
	call(env, M, "refreshStoredLangAndNavigationSettings", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V",
			map_ref, str(env, pressed ? "Added to favourites" : "Removed from favourites"), str(env, id), str(env, pressed ? "true" : "false"));
	return JNI_TRUE;
}

/* After a QR scan: the route to the scanned point. */
JNIEXPORT jboolean JNICALL Java_com_torririo_citymap_MapUtils_startNavigationForPortasFuncrion(JNIEnv *env, jclass cls, jstring x, jstring y)
{
	call(env, M, "DrawLine", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V", map_ref, NULL, x, y);
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_torririo_citymap_MapUtils_showDataPage(JNIEnv *env, jclass cls, jint ptr, jint poi_id, jstring name)
{
	jobject web = call(env, U, "createWebView", "(I)Ljava/lang/Object;", DATA_PAGE_POINTER);
	if (web == NULL)
		return JNI_FALSE;
	jint width = kernel_size(env, "getWidth"), height = kernel_size(env, "getHeight");
	call(env, U, "setBrowserWidth", "(Ljava/lang/Object;F)V", web, (jdouble) width);
	call(env, U, "setBrowserHeight", "(Ljava/lang/Object;F)V", web, (jdouble) height);
	const char *name_chars = (*env)->GetStringUTFChars(env, name, NULL);
	char content[1024];
	snprintf(content, sizeof content, "<html><body><h1>%s</h1></body></html>", name_chars);
	(*env)->ReleaseStringUTFChars(env, name, name_chars);
	call(env, U, "setWebViewContent", "(Ljava/lang/Object;Ljava/lang/String;)V", web, str(env, content));
	call(env, U, "addView", "(Ljava/lang/Object;Ljava/lang/Object;)V", layout_ref, web);
	keep(env, &data_page_ref, web);
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_torririo_citymap_MapUtils_showFreeVersionpopup(JNIEnv *env, jclass cls, jint ptr)
{
	call(env, M, "startInAppPurchaseActivity", "()V");
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_torririo_citymap_MapUtils_refreshFreeVersionState(JNIEnv *env, jclass cls)
{
	return JNI_TRUE;
}

/* Links in the engine's web views: the page loads them itself. */
JNIEXPORT jboolean JNICALL Java_com_lordaza_engine_Utils_webViewCallback(JNIEnv *env, jclass cls, jint ptr, jobject view, jstring url)
{
	return JNI_FALSE;
}
