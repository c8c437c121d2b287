var demo = demo || {};
demo.hello = function(name){ return "hello " + name; };
