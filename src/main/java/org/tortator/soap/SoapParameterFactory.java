package org.tortator.soap;

public class SoapParameterFactory {

	private SoapParameterFactory () {
		super();
		instance = this;
	}

	/**
	 * The constructor stores itself in instance, so the first call creates the factory and later
	 * calls return that same one.
	 */
	public static SoapParameterFactory getInstance () {
		if (instance == null)
			return new SoapParameterFactory();
		return instance;
	}

	static SoapParameterFactory instance;

	/**
	 * Maps the parameter's simple class name to a generator class, e.g. java.lang.Integer to
	 * org.tortator.soap.IntegerSoapParameter. That class needs a public no-argument constructor; if it
	 * cannot be found or built, the trace is printed and null is returned. A null obj throws
	 * NullPointerException.
	 */
	public SoapParameter createSoapParameter(Object obj) {
		String className = obj.getClass().getName();
		className = className.substring(className.lastIndexOf('.')+1);
		className = "org.tortator.soap." + className + "SoapParameter";

		try{
			SoapParameter res = (SoapParameter)Class.forName(className).newInstance();
			res.setParameter(obj);	
			return res;
		}catch(InstantiationException ia){
			ia.printStackTrace();
		}catch(IllegalAccessException iae){
			iae.printStackTrace();
		}catch(ClassNotFoundException cnfe){
			cnfe.printStackTrace();
		}
		return null;
	}
}
