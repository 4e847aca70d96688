document.getElementById("${id}").addEventListener("<#if attribute == "action">submit<#else>click</#if>", ${name});
