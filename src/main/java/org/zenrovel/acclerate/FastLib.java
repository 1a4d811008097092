/*
 * Byte copies backed by native code, with a pure Java path for other cases. The static initializer
 * loads the fastcopy native library, starts a four-thread daemon pool and reflectively fetches the
 * internal Unsafe instance; failures there are printed, not thrown. arraycopy sends byte[] and
 * ByteBuffer pairs to native methods and splits other large copies across the pool. copyMemory
 * rebases array offsets before its native call, and allocateUninitializedArray uses Unsafe when it
 * was obtained.
 */
package org.zenrovel.acclerate;

import java.lang.reflect.Field;
import java.lang.reflect.InaccessibleObjectException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jdk.internal.misc.Unsafe;

import org.zenrovel.io.Task;

public class FastLib {
	private static boolean loaded = false;
	private static boolean loadSuccess = false;
	private static int cores;
	private static ExecutorService exc;
	private static Unsafe usf;
	private static Method meth;
	
	static {
		loaded = true;
		
		// A missing library is only printed; the native methods then throw UnsatisfiedLinkError
		// when called.
		try {
	           System.loadLibrary("fastcopy");
	           System.out.println("FastLib loaded!");
	           loadSuccess = true;
		} catch ( final UnsatisfiedLinkError e ) {
	           e.printStackTrace();
		}
		
		cores = 4;
		// Daemon threads keep the pool from holding the JVM open at exit.
		exc = Executors.newFixedThreadPool(cores , Thread.ofPlatform().daemon().factory());
		
		// Any failure here leaves usf null, which sends allocateUninitializedArray to a plain new
		// byte[].
		try {
			Class unsafeClass = Class.forName("jdk.internal.misc.Unsafe");
			Field field = unsafeClass.getDeclaredField("theUnsafe");
			field.setAccessible(true);
			
            usf = (Unsafe) field.get(null);
            meth = unsafeClass.getMethod("allocateUninitializedArray",new Class[] {Class.class , int.class});
		} catch ( InaccessibleObjectException e) {
            e.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Pairs of byte[] and ByteBuffer go to the native copies. Anything else uses System.arraycopy,
	 * split across threads from 2000 elements up unless the two ranges overlap in one array.
	 */
	public static void arraycopy(Object src , int srcPos , Object dest , int destPos , int length){
		if(src instanceof byte[]) {
			if(dest instanceof byte[]) {
				arrayToArraycopy((byte[])src , srcPos , (byte[])dest , destPos , length);
				return;
			}else if(dest instanceof ByteBuffer) {
				arrayToBuffercopy((byte[])src , srcPos , (ByteBuffer)dest , destPos , length);
				return;
			}
		}else if(src instanceof ByteBuffer) {
			if(dest instanceof byte[]) {
				bufferToArraycopy((ByteBuffer)src , srcPos , (byte[])dest , destPos , length);
				return;
			}else if(dest instanceof ByteBuffer) {
				bufferToBuffercopy((ByteBuffer)src , srcPos , (ByteBuffer)dest , destPos , length);
				return;
			}
		}
		
		// Splitting is skipped when the two ranges overlap inside one array, since parallel chunks
		// could read bytes another chunk has already overwritten.
		if(length >= 2000 && (src != dest || Math.abs(srcPos - destPos) >= length)) {
			// split large copies into one chunk per core, the remainder is copied on this thread
			int count = length / cores;
			int mod = length % cores;
			Task[] tsk = new Task[cores];
			for(int i = 0;i < cores;i++) {
				final int j = i;
				Task t = new Task() {

					@Override
					protected void runTask() {
						System.arraycopy(src , srcPos + (count * j) , dest , destPos + (count * j) , count);
					}
				};
				exc.execute(t);
				tsk[i] = t;
			}
			System.arraycopy(src , srcPos + (count * cores) , dest , destPos + (count * cores) , mod);
			// Waiting on every task makes the call return only after all chunks are copied.
			for(int i = 0;i < tsk.length;i++) {
				tsk[i].waitfortask();
			}
		}else {
			System.arraycopy(src , srcPos , dest , destPos , length);
		}
	}
	
	/**
	 * Falls through from the case for len down to case 1, copying bytes len-1 down to 0 one at a
	 * time; 0 copies nothing, and any other length, negative included, goes to System.arraycopy.
	 */
	public static void switchArraycopy(byte[] src,int srcPos,byte[] dest,int destPos,int len) {
		switch(len) {
		case 9:
				dest[destPos+8] = src[srcPos+8];
		case 8:
			dest[destPos+7] = src[srcPos+7];
		case 7:
			dest[destPos+6] = src[srcPos+6];
		case 6:
			dest[destPos+5] = src[srcPos+5];
		case 5:
			dest[destPos+4] = src[srcPos+4];
		case 4:
			dest[destPos+3] = src[srcPos+3];
		case 3:
			dest[destPos+2] = src[srcPos+2];
		case 2:
			dest[destPos+1] = src[srcPos+1];
		case 1:
			dest[destPos] = src[srcPos];
		case 0:
			break;
		default:
				System.arraycopy(src,srcPos,dest,destPos,len);
			}
	}
	
	/**
	 * The positions from arraycopy reach these native methods unchanged.
	 */
	private static native void arrayToArraycopy(byte[] src , int srcPos , byte[] dest , int destPos , int length);
	private static native void bufferToBuffercopy(ByteBuffer src , int srcPos , ByteBuffer dest , int destPos , int length);
	private static native void arrayToBuffercopy(byte[] src , int srcPos , ByteBuffer dest , int destPos , int length);
	private static native void bufferToArraycopy(ByteBuffer src , int srcPos , byte[] dest , int destPos , int length);
	
	/**
	 * The offsets arrive relative to the array objects. Subtracting each array's base offset makes
	 * them relative to element 0, as the native copy takes them; a null base keeps an address.
	 */
	public static void copyMemory(Object srcBase , long srcOffset , Object destBase , long destOffset , long bytes ) {
		try {
			if(srcBase != null) {
				srcOffset = srcOffset - Unsafe.getUnsafe().arrayBaseOffset(srcBase.getClass());
			}
			if(destBase != null) {
				destOffset = destOffset - Unsafe.getUnsafe().arrayBaseOffset(destBase.getClass());
			}
			copyMemory0(srcBase , srcOffset , destBase , destOffset , bytes);
		}catch(Throwable e) {
			e.printStackTrace();
			throw e;
		}
	}
	
	private static native void copyMemory0(Object srcBase , long srcOffset , Object destBase , long destOffset , long bytes );
	
	/**
	 * The Unsafe path skips zeroing, so the array's contents are unspecified and callers must
	 * write before reading; the fallback returns a zeroed array.
	 */
	public static byte[] allocateUninitializedArray(int capacity) {
		if(usf != null) {
			return (byte[]) usf.allocateUninitializedArray(byte.class , capacity);
		}else {
			return new byte[capacity]; 
		}
	}
}
