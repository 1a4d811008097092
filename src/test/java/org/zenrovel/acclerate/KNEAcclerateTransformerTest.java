/*
 * Feeds class bytes to KNEAcclerateTransformer.transform and checks which class names it rewrites
 * and which it flags for retransformation. It also checks that the pool's copy of a seen class is
 * dropped. Finally it checks that a rewritten ByteBufferAllocator, defined in a fresh class
 * loader, returns a heap buffer.
 */
package org.zenrovel.acclerate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;
import org.zenrovel.cloud.network.ByteBufferAllocator;

import javassist.ClassPool;
import javassist.CtClass;

class KNEAcclerateTransformerTest {
	private final KNEAcclerateTransformer kat = new KNEAcclerateTransformer();

	/**
	 * Reads a class's bytecode from the class path by turning its binary name into a resource
	 * path, so java.lang.String becomes /java/lang/String.class.
	 */
	private static byte[] bytes(Class<?> c) throws IOException {
		return c.getResourceAsStream("/" + c.getName().replace('.', '/') + ".class").readAllBytes();
	}

	@Test
	void rewritesTheNamedJdkClassesOnly() throws Exception {
		assertNotNull(kat.transform(null, "jdk/internal/misc/Unsafe", null, null, bytes(jdk.internal.misc.Unsafe.class)));
		assertNotNull(kat.transform(null, "java/nio/HeapByteBuffer", null, null, bytes(ByteBuffer.allocate(1).getClass())));
		// A null result marks a class the transformer leaves alone; String is neither rewritten
		// nor flagged.
		assertNull(kat.transform(null, "java/lang/String", null, null, bytes(String.class)));
		assertTrue(kat.needRetransform(jdk.internal.misc.Unsafe.class));
		assertFalse(kat.needRetransform(String.class));

		// the bytes of a class that was seen leave the pool's search path
		CtClass gone = ClassPool.getDefault().makeClass("org.zenrovel.Gone");
		byte[] goneBytes = gone.toBytecode();
		gone.detach();
		assertNull(kat.transform(null, "org/zenrovel/Gone", null, null, goneBytes));
		assertNull(ClassPool.getDefault().find("org.zenrovel.Gone"));
	}

	@Test
	void hostAllocateHeapReturnsAHeapBuffer() throws Exception {
		byte[] rewritten = kat.transform(null, "org/zenrovel/cloud/network/ByteBufferAllocator", null, null, bytes(ByteBufferAllocator.class));
		// An anonymous ClassLoader exposes the protected defineClass, so the rewritten bytes
		// become a class apart from the ByteBufferAllocator already loaded; a null name lets the
		// bytes supply it.
		Class<?> host = new ClassLoader() {
			Class<?> load() {
				return defineClass(null, rewritten, 0, rewritten.length);
			}
		}.load();
		// The unrewritten allocateHeap throws UnsupportedOperationException, so a 100-byte buffer
		// with a backing array shows the rewritten body ran.
		ByteBuffer buffer = (ByteBuffer) host.getMethod("allocateHeap", int.class).invoke(host.getConstructor().newInstance(), 100);
		assertEquals(100, buffer.capacity());
		assertTrue(buffer.hasArray());
	}
}
