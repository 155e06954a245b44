<?xml version="1.0" encoding="UTF-8"?>
<!-- Subscriber command transformation (directory names, before the output mapping): a user the
     directory adds to the application starts with its login disabled (a value the add carries is
     replaced). -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:template match="add[@class-name='User']">
		<xsl:copy>
			<xsl:apply-templates select="@*|node()[not(self::add-attr[@attr-name='Login Disabled'])]"/>
			<add-attr attr-name="Login Disabled"><value type="state">true</value></add-attr>
		</xsl:copy>
	</xsl:template>
	<xsl:template match="@*|node()">
		<xsl:copy><xsl:apply-templates select="@*|node()"/></xsl:copy>
	</xsl:template>
</xsl:stylesheet>
