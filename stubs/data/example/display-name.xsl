<?xml version="1.0" encoding="UTF-8"?>
<!-- Second output stylesheet, chained after the Output Transform by its DirXML-NextTransformation: a
     new person's display name joins the full name and location that the Output Transform added. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:template match="add[@class-name='person'][add-attr[@attr-name='fullName']]">
		<xsl:copy>
			<xsl:apply-templates select="@*|node()"/>
			<add-attr attr-name="displayName">
				<value type="string"><xsl:value-of select="concat(add-attr[@attr-name='fullName']/value, ' (', add-attr[@attr-name='location']/value, ')')"/></value>
			</add-attr>
		</xsl:copy>
	</xsl:template>
	<xsl:template match="@*|node()">
		<xsl:copy><xsl:apply-templates select="@*|node()"/></xsl:copy>
	</xsl:template>
</xsl:stylesheet>
