<p:declare-step xmlns:p="http://www.w3.org/ns/xproc" version="3.0">
  <p:input port="source" sequence="true"/>
  <p:output port="result"/>
  <p:option name="greeting" select="'Hello'"/>

  <p:wrap-sequence wrapper="greetings"/>
  <p:add-attribute attribute-name="text" attribute-value="{$greeting}"/>
</p:declare-step>
