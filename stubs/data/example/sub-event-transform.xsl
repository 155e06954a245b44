<?xml version="1.0" encoding="UTF-8"?>
<!-- Subscriber event transformation (directory names): events for users in example\external are
     vetoed, so the application never sees them; everything else passes unchanged. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:template match="input/*[starts-with(@src-dn, '\EXAMPLE-TREE\example\external\')]">
		<xsl:message>vetoed <xsl:value-of select="name()"/> of <xsl:value-of select="@src-dn"/></xsl:message>
	</xsl:template>
	<xsl:template match="@*|node()">
		<xsl:copy><xsl:apply-templates select="@*|node()"/></xsl:copy>
	</xsl:template>
</xsl:stylesheet>
