/*
 * Hook that rewrites a loaded class, given its javassist form and its defining loader.
 */
package org.zenrovel.acclerate;

import javassist.CannotCompileException;
import javassist.CtClass;
import javassist.NotFoundException;

public interface APITransformer {
	public void transformAPI(CtClass ctc,ClassLoader loader) throws CannotCompileException, NotFoundException;
}
