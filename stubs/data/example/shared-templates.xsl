<?xml version="1.0" encoding="UTF-8"?>
<!-- Templates shared by the example's stylesheets (included from the Output Transform): the copy of
     everything else, and a person's full name built from first and last name unless it has one. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:template name="full-name">
		<xsl:if test="not(add-attr[@attr-name='fullName'])">
			<add-attr attr-name="fullName">
				<value type="string"><xsl:value-of select="normalize-space(concat(add-attr[@attr-name='firstName']/value, ' ', add-attr[@attr-name='lastName']/value))"/></value>
			</add-attr>
		</xsl:if>
	</xsl:template>
	<xsl:template match="@*|node()">
		<xsl:copy><xsl:apply-templates select="@*|node()"/></xsl:copy>
	</xsl:template>
</xsl:stylesheet>
