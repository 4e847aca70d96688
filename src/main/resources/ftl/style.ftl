document.getElementById("${id}").style.cssText = "${content?js_string}";
