<#assign schema = doc["*"][0]>
<#assign types = {"bigDecimal":"big_decimal"}>
<?xml version="1.0" encoding="UTF-8"?>
<!DOCTYPE hibernate-mapping PUBLIC "-//Hibernate/Hibernate Mapping DTD 3.0//EN" "http://www.hibernate.org/dtd/hibernate-mapping-3.0.dtd">
<hibernate-mapping>
	<meta attribute="catalog">${catalog}</meta>
	<class entity-name="${schema.@id}" table="${schema.@id}">
<#list schema.item as item>
<#assign type><#if item.@type?has_content>${item.@type}<#else>string</#if></#assign>
<#if item.@pkey?has_content>
<#assign generator><#if item.@generator?has_content && item.@generator != "auto">${item.@generator}<#else>native</#if></#assign>
		<id name="${item.@id}" type="${types[type]!type}"><generator class="${generator}"/></id>
</#if>
</#list>
<#list schema.item as item>
<#assign type><#if item.@type?has_content>${item.@type}<#else>string</#if></#assign>
<#if !item.@pkey?has_content>
		<property name="${item.@id}" type="${types[type]!type}"/>
</#if>
</#list>
	</class>
</hibernate-mapping>
