// Asserts for the JavaScript tests that common.jsUnit.JsTest runs: each throws an Error with the message on failure.
function fail(message) {
	throw new Error(message);
}

function assertTrue(value, message) {
	if (value !== true) fail((message || "expected true") + ", was " + value);
}

function assertFalse(value, message) {
	if (value !== false) fail((message || "expected false") + ", was " + value);
}

function assertEquals(expected, actual, message) {
	if (expected !== actual) fail((message ? message + ": " : "") + "expected <" + expected + "> but was <" + actual + ">");
}
