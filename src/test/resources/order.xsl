<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:ns0="urn:fenlerix:order" exclude-result-prefixes="ns0">
    <xsl:output method="xml" omit-xml-declaration="yes"/>
    <xsl:template match="/ns0:Order">
        <Invoice order="{id}"><xsl:value-of select="item"/></Invoice>
    </xsl:template>
</xsl:stylesheet>
