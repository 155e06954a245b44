<?xml version="1.0" encoding="UTF-8"?>
<!-- Output transform (application names). A new person gets a full name (template included from the
     Shared Templates rule object's XmlData through a relative vnd.nds.stream URL), the location (L) of its
     directory container, read from the directory through $srcQueryProcessor, and its directory name in
     dot form from $dnConverter. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
	xmlns:query="urn:xslt-java/com.novell.nds.dirxml.driver.XdsQueryProcessor"
	xmlns:dn="urn:xslt-java/com.novell.nds.dirxml.engine.DNConverterImpl"
	exclude-result-prefixes="query dn">
	<xsl:include href="Shared%20Templates#XmlData"/>
	<xsl:param name="srcQueryProcessor"/>
	<xsl:param name="dnConverter"/>
	<xsl:template match="add[@class-name='person']">
		<xsl:variable name="container" select="dn:getParentDN($dnConverter, string(@src-dn), 'slash')"/>
		<xsl:variable name="request">
			<query scope="entry" dest-dn="{$container}"><read-attr attr-name="L"/></query>
		</xsl:variable>
		<xsl:variable name="answer" select="query:query($srcQueryProcessor, $request)"/>
		<xsl:copy>
			<xsl:apply-templates select="@*|node()"/>
			<xsl:call-template name="full-name"/>
			<xsl:for-each select="$answer//instance/attr[@attr-name='L']/value[1]">
				<add-attr attr-name="location"><value type="string"><xsl:value-of select="."/></value></add-attr>
			</xsl:for-each>
			<add-attr attr-name="directoryName">
				<value type="string"><xsl:value-of select="dn:convert($dnConverter, string(@src-dn), 'slash', 'dot')"/></value>
			</add-attr>
		</xsl:copy>
	</xsl:template>
</xsl:stylesheet>
