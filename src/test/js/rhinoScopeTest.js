// The scope that scripts run in (common.js.RhinoScope): JavaScript 1.8 with sealed standard objects.
function testStandardObjectsAreSealed() {
	var refused = false;
	try {
		Array.prototype.extra = 1;
	} catch (e) {
		refused = true;
	}
	assertTrue(refused, "Array.prototype took a new property");
	assertEquals("undefined", typeof [].extra);
}

function testJavaScript18() {
	assertEquals(6, [1, 2, 3].reduce(function (a, b) { return a + b; }));
	assertEquals(4, (function (x) x * x)(2));
}
