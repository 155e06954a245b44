<?xml version="1.0" encoding="UTF-8"?>
<!-- Output transform (application names): every new person gets a full name built from first and last name. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:template match="add[@class-name='person'][not(add-attr[@attr-name='fullName'])]">
		<xsl:copy>
			<xsl:apply-templates select="@*|node()"/>
			<add-attr attr-name="fullName">
				<value type="string"><xsl:value-of select="normalize-space(concat(add-attr[@attr-name='firstName']/value, ' ', add-attr[@attr-name='lastName']/value))"/></value>
			</add-attr>
		</xsl:copy>
	</xsl:template>
	<xsl:template match="@*|node()">
		<xsl:copy><xsl:apply-templates select="@*|node()"/></xsl:copy>
	</xsl:template>
</xsl:stylesheet>
