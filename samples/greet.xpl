<p:declare-step xmlns:p="http://www.w3.org/ns/xproc" version="1.0">
  <p:input port="source" sequence="true"/>
  <p:input port="parameters" kind="parameter"/>
  <p:output port="result"/>
  <p:option name="greeting" select="'Hello'"/>

  <p:wrap-sequence wrapper="greetings"/>
  <p:add-attribute match="/*" attribute-name="text">
    <p:with-option name="attribute-value" select="$greeting"/>
  </p:add-attribute>
  <p:xslt>
    <p:input port="stylesheet">
      <p:inline>
        <xsl:stylesheet xmlns:xsl="http://www.w3.org/1999/XSL/Transform" version="2.0">
          <xsl:param name="lang" select="'en'"/>
          <xsl:template match="/*">
            <xsl:copy><xsl:attribute name="lang" select="$lang"/><xsl:copy-of select="@*, node()"/></xsl:copy>
          </xsl:template>
        </xsl:stylesheet>
      </p:inline>
    </p:input>
  </p:xslt>
</p:declare-step>
