document.getElementById("${id}").addEventListener("${event}", ${name});
