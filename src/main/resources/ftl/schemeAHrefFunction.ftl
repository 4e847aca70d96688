function ${name}(<#list argumentList as argument>${argument.argumentName}<#sep>, </#list>) {
${content}
}
