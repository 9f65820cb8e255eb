// Read last by common.jsUnit.JsTest: the test file's functions named test* are its tests. runTest gives ""
// when the test passes, else the failure.
var testing = (function (scope) {
	return {
		getTestNames: function () {
			var names = [];
			for (var name in scope) {
				if (/^test/.test(name) && typeof scope[name] == "function") names.push(name);
			}
			return names;
		},
		runTest: function (name) {
			try {
				scope[name]();
				return "";
			} catch (e) {
				return "" + e;
			}
		}
	};
})(this);
