/*
 * Stand-in for the device's native library libSerialPortTwo.so, which cannot be had.
 * SerialPort.open opens a device, puts a terminal in raw mode at the baud rate and returns a
 * FileDescriptor; SerialPort.close closes it. The HcPowerCtrl lines are a plain stand-in that
 * prints which line was switched and to what.
 */
#include <jni.h>
#include <fcntl.h>
#include <stdio.h>
#include <termios.h>
#include <unistd.h>

static speed_t to_speed(jint baudrate) {
    switch (baudrate) {
    case 1200: return B1200;
    case 2400: return B2400;
    case 4800: return B4800;
    case 9600: return B9600;
    case 19200: return B19200;
    case 38400: return B38400;
    case 57600: return B57600;
    case 115200: return B115200;
    default: return 0;
    }
}

JNIEXPORT jobject JNICALL Java_com_hc_so_SerialPort_open(JNIEnv *env, jobject thiz, jstring path,
                                                         jint baudrate, jint flags) {
    speed_t speed = to_speed(baudrate);
    if (speed == 0) {
        return NULL;
    }
    const char *name = (*env)->GetStringUTFChars(env, path, NULL);
    int fd = open(name, O_RDWR | O_NOCTTY | flags);
    (*env)->ReleaseStringUTFChars(env, path, name);
    if (fd < 0) {
        return NULL;
    }
    struct termios cfg;
    if (isatty(fd)) {
        if (tcgetattr(fd, &cfg) != 0) {
            close(fd);
            return NULL;
        }
        cfmakeraw(&cfg);
        cfsetispeed(&cfg, speed);
        cfsetospeed(&cfg, speed);
        if (tcsetattr(fd, TCSANOW, &cfg) != 0) {
            close(fd);
            return NULL;
        }
    }
    jclass cls = (*env)->FindClass(env, "java/io/FileDescriptor");
    jobject fileDescriptor = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
    (*env)->SetIntField(env, fileDescriptor, (*env)->GetFieldID(env, cls, "fd", "I"), fd);
    return fileDescriptor;
}

JNIEXPORT void JNICALL Java_com_hc_so_SerialPort_close(JNIEnv *env, jobject thiz) {
    jclass serialPort = (*env)->GetObjectClass(env, thiz);
    jobject fileDescriptor = (*env)->GetObjectField(env, thiz,
            (*env)->GetFieldID(env, serialPort, "mFd", "Ljava/io/FileDescriptor;"));
    jclass cls = (*env)->FindClass(env, "java/io/FileDescriptor");
    close((*env)->GetIntField(env, fileDescriptor, (*env)->GetFieldID(env, cls, "fd", "I")));
}

/* Prints through Java's System.out, so the line shows wherever the JVM's output goes. */
static void print_line(JNIEnv *env, const char *line, jint onoff) {
    char text[64];
    snprintf(text, sizeof text, "HcPowerCtrl: %s %d", line, onoff);
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jobject out = (*env)->GetStaticObjectField(env, system,
            (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;"));
    jmethodID println = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, out), "println",
            "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, out, println, (*env)->NewStringUTF(env, text));
}

#define POWER_LINE(name)                                                                     \
    JNIEXPORT void JNICALL Java_com_hc_so_HcPowerCtrl_##name(JNIEnv *env, jobject thiz,    \
                                                           jint onoff) {                   \
        print_line(env, #name, onoff);                                                       \
    }

POWER_LINE(irayPower)
POWER_LINE(irayReset)
POWER_LINE(scanPower)
POWER_LINE(scanWakeup)
POWER_LINE(scanTrig)
POWER_LINE(scanPwrdwn)
POWER_LINE(psamPower)
POWER_LINE(identityPower)
POWER_LINE(fingerPower)
POWER_LINE(uhfPower)
POWER_LINE(uhfCtrl)
POWER_LINE(identityCtrl)
POWER_LINE(psamCtrl)
