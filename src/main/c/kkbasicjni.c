/* JNI half of com.talvetra: captures with libpcap on the "any" device. */
#include <jni.h>
#include <pcap.h>
#include <pthread.h>
#include <stdio.h>
#include <time.h>
#include <unistd.h>

#define READ_TIMEOUT_MS	100

static JavaVM *jvm=NULL;
static jclass bmClass=NULL;
static jmethodID cbMethod=NULL;
static pthread_mutex_t lock=PTHREAD_MUTEX_INITIALIZER;
static pcap_t *pd=NULL;	//not null while a capture runs
static pcap_dumper_t *dumper=NULL;
static volatile int stopReq=0;
static long long endTime;	//ms

JNIEXPORT jint JNICALL Java_com_talvetra_BasicMain_NbasicInit(JNIEnv *env,jclass cls)
{
	if(NULL==bmClass){
		(*env)->GetJavaVM(env,&jvm);
		bmClass=(*env)->NewGlobalRef(env,cls);
		cbMethod=(*env)->GetStaticMethodID(env,cls,"CBFunFromNative","(IIIIIII)V");
	}
	return 0;
}

/* monotonic ms */
static long long now(void)
{
	struct timespec ts;
	clock_gettime(CLOCK_MONOTONIC,&ts);
	return ts.tv_sec*1000LL+ts.tv_nsec/1000000;
}

static void *captureLoop(void *arg)
{
	JNIEnv *env;
	int n=0;
	while((!stopReq)&&(now()<endTime)&&(0<=(n=pcap_dispatch(pd,-1,pcap_dump,(u_char *)dumper)))){
		if(0==n){
			usleep(10000);
		}
	}
	// "any" hands packets over only after its read timeout
	if(0<=n){
		usleep(3*READ_TIMEOUT_MS*1000);
		while(0<(n=pcap_dispatch(pd,-1,pcap_dump,(u_char *)dumper)));
	}
	pthread_mutex_lock(&lock);
	pcap_dump_close(dumper);
	pcap_close(pd);
	dumper=NULL;
	pd=NULL;
	pthread_mutex_unlock(&lock);
	if((NULL!=jvm)&&(JNI_OK==(*jvm)->AttachCurrentThread(jvm,(void **)&env,NULL))){
		// capture finished; error 0 or libpcap's negative code
		(*env)->CallStaticVoidMethod(env,bmClass,cbMethod,1/*MOD_TCPDUMP*/,0/*MOD_NULL*/,1,(0>n)?n:0,0,0,0);
		(*jvm)->DetachCurrentThread(jvm);
	}
	return NULL;
}

/* 1 once the capture runs, -1 when it can't start */
static jint startCapture(JNIEnv *env,const char *filter,jint timesec,jstring fpath)
{
	char errbuf[PCAP_ERRBUF_SIZE];
	struct bpf_program prog;
	const char *path;
	pthread_t th;
	int r;
	jint ret=-1;
	pthread_mutex_lock(&lock);
	if((NULL!=pd)||(NULL==(pd=pcap_open_live("any",65535,0,READ_TIMEOUT_MS,errbuf)))){
		goto out;
	}
	if(0>pcap_compile(pd,&prog,filter,1,PCAP_NETMASK_UNKNOWN)){
		goto fail;
	}
	r=pcap_setfilter(pd,&prog);
	pcap_freecode(&prog);
	path=(*env)->GetStringUTFChars(env,fpath,NULL);
	dumper=(0==r)?pcap_dump_open(pd,path):NULL;
	(*env)->ReleaseStringUTFChars(env,fpath,path);
	if(NULL==dumper){
		goto fail;
	}
	pcap_setnonblock(pd,1,errbuf);
	stopReq=0;
	endTime=now()+timesec*1000LL;
	if(0==pthread_create(&th,NULL,captureLoop,NULL)){
		pthread_detach(th);
		ret=1;
		goto out;
	}
	pcap_dump_close(dumper);
	dumper=NULL;
fail:
	pcap_close(pd);
	pd=NULL;
out:
	pthread_mutex_unlock(&lock);
	return ret;
}

/* "host A.B.C.D", after "port N and " when port>0 */
static jint startHost(JNIEnv *env,jint port,jstring ip,jint timesec,jstring fpath)
{
	char filter[64];
	const char *addr=(*env)->GetStringUTFChars(env,ip,NULL);
	if(0<port){
		snprintf(filter,sizeof(filter),"port %d and host %s",port,addr);
	}else{
		snprintf(filter,sizeof(filter),"host %s",addr);
	}
	(*env)->ReleaseStringUTFChars(env,ip,addr);
	return startCapture(env,filter,timesec,fpath);
}

JNIEXPORT jint JNICALL Java_com_talvetra_Tcpdump_Nstart_1default(JNIEnv *env,jclass cls,jint timesec,jstring fpath)
{
	return startCapture(env,"",timesec,fpath);
}

JNIEXPORT jint JNICALL Java_com_talvetra_Tcpdump_Nstart_1port(JNIEnv *env,jclass cls,jint port,jint timesec,jstring fpath)
{
	char filter[32];
	snprintf(filter,sizeof(filter),"port %d",port);
	return startCapture(env,filter,timesec,fpath);
}

JNIEXPORT jint JNICALL Java_com_talvetra_Tcpdump_Nstart_1ip(JNIEnv *env,jclass cls,jstring ip,jint timesec,jstring fpath)
{
	return startHost(env,0,ip,timesec,fpath);
}

JNIEXPORT jint JNICALL Java_com_talvetra_Tcpdump_Nstart_1port_1ip(JNIEnv *env,jclass cls,jint port,jstring ip,jint timesec,jstring fpath)
{
	return startHost(env,port,ip,timesec,fpath);
}

/* 0 when a running capture is told to end, -1 when none runs */
JNIEXPORT jint JNICALL Java_com_talvetra_Tcpdump_Nstop(JNIEnv *env,jclass cls)
{
	jint ret=-1;
	pthread_mutex_lock(&lock);
	if(NULL!=pd){
		stopReq=1;
		ret=0;
	}
	pthread_mutex_unlock(&lock);
	return ret;
}
