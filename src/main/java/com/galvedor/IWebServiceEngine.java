package com.galvedor;

/** A web service engine; DerbyImpl.isSocketConnectable uses the default proxy selector when one is given. */
public interface IWebServiceEngine
{
}
