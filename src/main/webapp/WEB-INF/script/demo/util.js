var demo = demo || {};
demo.util = { join: function(a, b){ return a + "," + b; } };
