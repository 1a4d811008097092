/*
 * ClassFileTransformer that uses javassist to rewrite the classes it has listed by exact name. The
 * constructor fills a map from class name to an APITransformer. transform parses the incoming
 * bytes through a temporary class path, applies the matching rewrite and returns the new bytecode.
 * It returns null, so the class keeps its original bytes, when no rewrite applies or anything
 * throws. needRetransform lets the agent ask whether a loaded class has a rewrite.
 */
package org.zenrovel.acclerate;

import java.io.IOException;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.security.ProtectionDomain;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javassist.ByteArrayClassPath;
import javassist.CannotCompileException;
import javassist.ClassPath;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtConstructor;
import javassist.CtMethod;
import javassist.NotFoundException;
import javassist.bytecode.BadBytecode;
import javassist.bytecode.CodeIterator;
import javassist.bytecode.Opcode;

public class KNEAcclerateTransformer implements ClassFileTransformer{
	private Map<String,APITransformer> apiTransformMap = new HashMap<>();
	private ClassPool cpl = ClassPool.getDefault();
	
	public KNEAcclerateTransformer() {
		apiTransformMap.put("jdk.internal.misc.Unsafe", new APITransformer(){

			@Override
			public void transformAPI(CtClass ctc,ClassLoader loader) throws CannotCompileException, NotFoundException {
				// Every copyMemoryChecks overload gets an empty body, so its argument checks no
				// longer run.
				CtMethod[] ctm = ctc.getDeclaredMethods("copyMemoryChecks");
				for(int i = 0;i < ctm.length;i++) {
					ctm[i].setBody("{}");
				}
				CtMethod met = ctc.getDeclaredMethod("copyMemory",new CtClass[] {cpl.get("java.lang.Object") , CtClass.longType, cpl.get("java.lang.Object") , CtClass.longType , CtClass.longType});
				// The new copyMemory returns early on zero bytes and otherwise delegates to
				// FastLib; if FastLib cannot be resolved, NoClassDefFoundError sends it to the
				// native copyMemory0 instead.
				met.setBody(" { if ($5 == 0) {\r\n"
						+ "            return;\r\n"
						+ "        }\r\n"
						+ "try{\r\n"
						+ "        org.zenrovel.acclerate.FastLib.copyMemory($1, $2, $3, $4, $5);}catch(java.lang.NoClassDefFoundError err){copyMemory0($1, $2, $3, $4, $5);}}");
			}
			
		});
		
		apiTransformMap.put("java.nio.HeapByteBuffer", new APITransformer() {

			@Override
			public void transformAPI(CtClass ctc,ClassLoader loader) throws CannotCompileException, NotFoundException {
				CtConstructor cons = ctc.getDeclaredConstructor(new CtClass[] {CtClass.intType , CtClass.intType , cpl.get("java.lang.foreign.MemorySegment")});
				// $1 is the capacity, $2 the limit and $3 the segment: the buffer gets mark -1,
				// position 0 and a fresh array of $1 bytes, and address is set to
				// ARRAY_BASE_OFFSET.
				cons.setBody("{ super(-1, 0, $2, $1, new byte[$1], 0, $3);\r\n"
						+ "        this.address = ARRAY_BASE_OFFSET;}");
			}
			
		});
		
		apiTransformMap.put("org.zenrovel.cloud.network.ByteBufferAllocator", new APITransformer() {

			@Override
			public void transformAPI(CtClass ctc,ClassLoader loader) throws CannotCompileException, NotFoundException {
				CtMethod alc = ctc.getDeclaredMethod("allocateHeap",new CtClass[] {CtClass.intType});
				// allocateHeap now wraps an uninitialized Unsafe array, so the buffer's initial
				// bytes are unspecified rather than zero.
				alc.setBody("{return java.nio.ByteBuffer.wrap((byte[])jdk.internal.misc.Unsafe.getUnsafe().allocateUninitializedArray(byte.class,$1));}");
			}
			
		});
		
		
	}
	
	@Override
	public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
			ProtectionDomain protectionDomain, byte[] classfileBuffer) throws IllegalClassFormatException {
		try {
			String name = className.replace('/', '.');
			AtomicBoolean transformed = new AtomicBoolean();
			byte[] ret = null;
			// The buffer goes first on the pool's search path, so getCtClass parses these exact
			// bytes and not a copy found elsewhere.
			ClassPath cp = cpl.insertClassPath(new ByteArrayClassPath(name,classfileBuffer));
			CtClass ctc = null;
			try {
				ctc = cpl.getCtClass(name);
				
				apiTransform(ctc,transformed,loader);

				ret = ctc.toBytecode();

			} catch (IOException e) {
				e.printStackTrace();
			} catch (CannotCompileException e) {
				e.printStackTrace();
			} catch (NotFoundException e) {
				e.printStackTrace();
			} finally {
				// Detaching removes the class from the pool, so a later retransform parses fresh
				// bytes; the buffer leaves the search path.
				cpl.removeClassPath(cp);
				if(ctc != null) {
					ctc.detach();
				}
			}
			// Classes with no rewrite return null, which tells instrumentation to keep the
			// original bytes.
			if(!transformed.get()) {
				return null;
			}
			// ret stays null when the rewrite or bytecode generation threw, so the class keeps its
			// bytes.
			if(ret == null) {
				System.out.println(name + ":compile failed");
			}else {
				System.out.println(name + ":compile success");
			}
			return ret;
		}catch(Throwable e) {
			e.printStackTrace();
			return null;
		}
	}
	
	private void bytecodeTransform(CtClass ctc) throws BadBytecode {
		if(!ctc.getName().startsWith("java.")) {
			return;
		}
		CtMethod[] methods = ctc.getDeclaredMethods();
		for(int i = 0;i < methods.length;i++) {
			CtMethod met = methods[i];
			CodeIterator ci = met.getMethodInfo().getCodeAttribute().iterator();
			while (ci.hasNext()) {
				int ind = ci.next();
				int val = ci.byteAt(ind);
				// overwrite checkcast and its two operand bytes with nop
				if(val == Opcode.CHECKCAST) {
					ci.writeByte(Opcode.NOP, ind);
					ci.writeByte(Opcode.NOP, ind+1);
					ci.writeByte(Opcode.NOP, ind+2);
				}
		     }
		}
	}
	
	/**
	 * transformed is set only after transformAPI returns, so a throwing rewrite leaves it false.
	 */
	private void apiTransform(CtClass ctc,AtomicBoolean transformed,ClassLoader loader) throws NotFoundException, CannotCompileException {
		APITransformer at = apiTransformMap.get(ctc.getName());
		if(at != null) {
			at.transformAPI(ctc,loader);
			transformed.set(true);
		}
	}
	
	/**
	 * Matches the dotted binary class name against the map keys, the same form transform derives
	 * from the slash-separated internal name.
	 */
	public boolean needRetransform(Class clazz) {
		return apiTransformMap.containsKey(clazz.getName());
	}
}
