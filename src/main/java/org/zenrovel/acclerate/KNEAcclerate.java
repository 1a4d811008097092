/*
 * Java agent entry point: premain registers a KNEAcclerateTransformer that can retransform, then
 * retransforms every loaded class that has a registered rewrite, since those classes were loaded
 * before the transformer existed. Errors are printed and never stop JVM startup.
 */
package org.zenrovel.acclerate;

import java.lang.instrument.Instrumentation;
import java.lang.instrument.UnmodifiableClassException;

public class KNEAcclerate {

	public static void main(String[] args) {

	}

	public static void premain(String agentArgs,Instrumentation inst) {
		try {
			KNEAcclerateTransformer kat = new KNEAcclerateTransformer();
			inst.addTransformer(kat,true);
			System.out.println("KNEAcclerate active!");
			try {
				Class[] c = inst.getAllLoadedClasses();
				for(int i = 0;i < c.length;i++) {
					if(inst.isModifiableClass(c[i])) {
						if(kat.needRetransform(c[i])) {
							inst.retransformClasses(c[i]);
						}
					}
				}
			} catch (UnmodifiableClassException e) {
				e.printStackTrace();
			}
		}catch(Throwable w) {
			w.printStackTrace();
		}
	}
}
