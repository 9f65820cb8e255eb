/*
 * Contract for checking and recording codes that may be used once.
 */
package wellavik.pub.spec;

import tiny.exception.TemporaryFailure;

public interface DuplicateCodeChecker {
	boolean isCodeUsed(String code) throws TemporaryFailure;
	boolean storeCode(String code, String ballotId) throws TemporaryFailure;
}
