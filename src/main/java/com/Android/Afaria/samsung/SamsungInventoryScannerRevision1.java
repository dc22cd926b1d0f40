/*
 * Inventory scanner variant whose four add methods only delegate to the parent, while camera and
 * microphone reporting is redone here. Each element is written only when mMP reports support, and
 * the state is queried with false as the argument.
 */
package com.Android.Afaria.samsung;

public class SamsungInventoryScannerRevision1 extends SamsungInventoryScanner
{
	public boolean addCommonInfo()
	{
		return super.addCommonInfo();
	}
	
	public boolean addHardware()
	{
		return super.addHardware();
	}
	
	public boolean addSoftware()
	{
		return super.addSoftware();
	}
	
	public boolean addFriendlyName()
	{
		return super.addFriendlyName();
	}
	
	protected void addCameraInfo()
	{
		/*
		  <CameraEnabled>bool</CameraEnabled>
		*/
		if(mMP.isSupported())
			msaOut.add(buildXmlElement(sXmlCameraEnabled, Boolean.toString(mMP.isCameraEnabled(false))));				
	}
	
	protected void addMicInfo()
	{
		/*
		  <Microphone>Present</Microphone>
		  <MicrophoneEnabled>bool</MicrophoneEnabled>
		*/
		if(mMP.isSupported())
		{
			// Written as a fixed value whenever support is reported.
			msaOut.add(buildXmlElement(sXmlMicrophone, "Present"));
			msaOut.add(buildXmlElement(sXmlMicrophoneEnabled, Boolean.toString(mMP.isMicrophoneEnabled(false))));
		}
	}
}
