document.getElementById("${id}").addEventListener("click", ${name});
