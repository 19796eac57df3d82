// Stand-in for the game's native library (libbattlecore.so), built by the pom with gcc.
// Every JNI function that the Java side declares native prints its name, its arguments and the
// calling thread through System.out.
#include <jni.h>
#include <stdio.h>

static void print(JNIEnv *env, const char *call) {
    jclass threadClass = (*env)->FindClass(env, "java/lang/Thread");
    jobject thread = (*env)->CallStaticObjectMethod(env, threadClass,
            (*env)->GetStaticMethodID(env, threadClass, "currentThread", "()Ljava/lang/Thread;"));
    jstring name = (jstring) (*env)->CallObjectMethod(env, thread,
            (*env)->GetMethodID(env, threadClass, "getName", "()Ljava/lang/String;"));
    const char *threadName = (*env)->GetStringUTFChars(env, name, NULL);
    char line[4096];
    snprintf(line, sizeof line, "[native] %s on %s", call, threadName);
    (*env)->ReleaseStringUTFChars(env, name, threadName);

    jclass systemClass = (*env)->FindClass(env, "java/lang/System");
    jobject out = (*env)->GetStaticObjectField(env, systemClass,
            (*env)->GetStaticFieldID(env, systemClass, "out", "Ljava/io/PrintStream;"));
    jclass streamClass = (*env)->GetObjectClass(env, out);
    (*env)->CallVoidMethod(env, out,
            (*env)->GetMethodID(env, streamClass, "println", "(Ljava/lang/String;)V"),
            (*env)->NewStringUTF(env, line));
}

static void printString(JNIEnv *env, const char *function, jstring value) {
    char call[3072];
    if (value == NULL) {
        snprintf(call, sizeof call, "%s(null)", function);
    } else {
        const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
        snprintf(call, sizeof call, "%s(\"%s\")", function, chars);
        (*env)->ReleaseStringUTFChars(env, value, chars);
    }
    print(env, call);
}

static void printBoolean(JNIEnv *env, const char *function, jboolean value) {
    char call[256];
    snprintf(call, sizeof call, "%s(%s)", function, value ? "true" : "false");
    print(env, call);
}

JNIEXPORT void JNICALL Java_ru_pelraro_games_BattleCore_JniBridge_permissionGranted(JNIEnv *env, jclass cls, jint type) {
    char call[64];
    snprintf(call, sizeof call, "permissionGranted(%d)", (int) type);
    print(env, call);
}

JNIEXPORT void JNICALL Java_ru_pelraro_games_BattleCore_StatisticsManager_setFastExchange(JNIEnv *env, jclass cls) {
    print(env, "setFastExchange()");
}

JNIEXPORT void JNICALL Java_ru_pelraro_games_BattleCore_StatisticsManager_updateProducts(JNIEnv *env, jclass cls, jstring products) {
    printString(env, "updateProducts", products);
}

JNIEXPORT void JNICALL Java_ru_pelraro_games_BattleCore_StatisticsManager_onPurchaseFail(JNIEnv *env, jclass cls, jstring productId) {
    printString(env, "onPurchaseFail", productId);
}

JNIEXPORT void JNICALL Java_ru_pelraro_games_BattleCore_StatisticsManager_hasNoFullscreenAds(JNIEnv *env, jclass cls) {
    print(env, "hasNoFullscreenAds()");
}

JNIEXPORT void JNICALL Java_ru_pelraro_games_BattleCore_StatisticsManager_showedStaticAdvert(JNIEnv *env, jclass cls) {
    print(env, "showedStaticAdvert()");
}

JNIEXPORT void JNICALL Java_ru_pelraro_games_BattleCore_StatisticsManager_enableAdmanOfferwall(JNIEnv *env, jclass cls, jboolean enable) {
    printBoolean(env, "enableAdmanOfferwall", enable);
}

JNIEXPORT void JNICALL Java_ru_pelraro_games_BattleCore_StatisticsManager_enableAdmanShowcase(JNIEnv *env, jclass cls, jboolean enable) {
    printBoolean(env, "enableAdmanShowcase", enable);
}
