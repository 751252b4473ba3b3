/*
 * Builds a collapsible side panel of signature appearance options (image, date, location, reason,
 * PDF/A preservation) under a given parent element, and keeps one shared CGAppearanceBuilder and
 * every CGAppearance of the given documents in step with the user's choices. The constructor
 * creates each yes/no radio pair, registers its change handlers, then checks the pair that matches
 * the stored client property and applies that setting once directly. Each later change writes the
 * builder first, then walks all documents' appearances, redrawing them where the image, date or
 * PDF/A flag changes. The decoded signature image is kept in a field, so turning the image back on
 * reuses it instead of reading it again.
 */
package zalmeno.crypto.gui.pdf.panels;

import static zalmeno.crypto.gui.pdf.utils.Constants.I18N_PDF_RESOURCE;

import zalmeno.crypto.gui.pdf.bean.PdfDocument;
import zalmeno.crypto.gui.pdf.guielements.CGAppearance;
import zalmeno.crypto.gui.pdf.guielements.CGAppearanceBuilder;
import zalmeno.crypto.gui.properties.ClientProperties;
import zalmeno.crypto.gui.properties.UserProperties;
import zalmeno.crypto.gui.service.i18n.I18N;
import zalmeno.crypto.gui.utils.guielements.CGRadioButton;
import zalmeno.crypto.gui.utils.swt.ImageHandler;
import zalmeno.desktop.FileDialog;
import zalmeno.desktop.View;
import zalmeno.desktop.dom.Button;
import zalmeno.desktop.dom.DOMElement;
import zalmeno.desktop.dom.DivContainer;
import zalmeno.desktop.dom.Image;
import zalmeno.desktop.dom.Paragraph;
import zalmeno.desktop.dom.SpanContainer;
import zalmeno.desktop.dom.TextInput;

import it.actalis.ellips.capi.logging.EllipsLogger;
import it.actalis.ellips.capi.logging.EllipsLoggerFactory;
import it.actalis.ellips.util.TmpFileUtils;
import it.actalis.vol.utils.Constants;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Radio buttons, text inputs and the preview are kept as fields because the handlers and remove()
 * reach them after the constructor has returned.
 */
public class PdfViewerOptionsPanel {
	
	private static final EllipsLogger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
	
	private static final I18N i18n = I18N.getInstance(I18N_PDF_RESOURCE);	
		
	/**
	 * Both arrows are loaded once per class as base64 sources and shared by every instance: left
	 * is shown while the area is collapsed, right while it is expanded.
	 */
	private static final String arrowLeftImage = ImageHandler.retrieveBase64Image("Arrow_L.svg");
	private static final String arrowRightImage = ImageHandler.retrieveBase64Image("Arrow_R.svg");
	
	private final View view;
	private final CGAppearanceBuilder appearanceBuilder;
	/**
	 * Held by reference, not copied, and read again on every change, so each handler updates
	 * whatever appearances the documents hold at that moment.
	 */
	private final List<PdfDocument> documents;
	
	private CGRadioButton imageYesButton;
	private CGRadioButton imageNoButton;
	private Image imagePreview;
	private Button modifyImageButton;
	
	private CGRadioButton dateYesButton;
	private CGRadioButton dateNoButton;
	
	private CGRadioButton locationYesButton;
	private CGRadioButton locationNoButton;
	private TextInput locationTextBox;
	
	private CGRadioButton reasonYesButton;
	private CGRadioButton reasonNoButton;
	private TextInput reasonTextBox;
	
	private CGRadioButton preservePdfaYesButton;
	private CGRadioButton preservePdfaNoButton;
	
	/**
	 * Starts false to match the options area being hidden at construction; only the vertical bar's
	 * click handler flips it.
	 */
	private boolean optionsExpanded = false;
	
	/**
	 * Null until enableImage or a file pick decodes a picture. disableImage clears the builder's
	 * image but not this field, so choosing Yes again reuses the same picture without a new read.
	 */
	private BufferedImage image = null;
	
	/**
	 * Builds the containers first, then the image, date, location, reason and PDF/A sections in
	 * that order, then the toggle bar. In each section the handlers are registered before the
	 * initial radio is checked, and the initial setting is then also applied by a direct call.
	 */
	public PdfViewerOptionsPanel(CGAppearanceBuilder appearanceBuilder, List<PdfDocument> documents, DOMElement optionsPanelParent, View view) {
		this.appearanceBuilder = appearanceBuilder;
		this.documents = documents;
		this.view = view;
		
		DivContainer optionsContainerDiv = new DivContainer("pdfView_formContentContainer_optionsContainer", optionsPanelParent, view);
		optionsContainerDiv.addClass("pdfView_formContentContainer_optionsContainer");
		
		DivContainer optionsAreaDiv = new DivContainer("pdfView_formContentContainer_options_optionsArea", optionsContainerDiv, view);
		optionsAreaDiv.addClass("pdfView_formContentContainer_options_optionsArea");
		// The whole options area starts hidden; only the click on the vertical bar reveals it.
		optionsAreaDiv.setVisible(false);
		
		DivContainer optionsAreaContentDiv = new DivContainer("pdfView_formContentContainer_options_optionsAreaContent", optionsAreaDiv, view);
		optionsAreaContentDiv.addClass("pdfView_formContentContainer_options_optionsAreaContent");
		
		// The disclaimer is attached to the options area itself rather than to the content div, so
		// it sits beside the sections and not inside them.
		Paragraph disclaimerParagraph = new Paragraph("pdfView_formContentContainer_options_optionsArea_info", optionsAreaDiv, view,
				() -> i18n.get("pdf_viewer__options__disclaimer__label"));
		disclaimerParagraph.addClass("pdfView_formContentContainer_options_optionsArea_info");
		
		//Image
		
		Paragraph imageTitleLabel = new Paragraph("pdfView_formContentContainer_options_optionsArea_imageTitle", optionsAreaContentDiv, view,
				() -> i18n.get("pdf_viewer__options__image__label"));
		imageTitleLabel.addClass("pdfView_formContentContainer_options_optionsArea_title");
		
		DivContainer imageDivisor = new DivContainer("pdfView_formContentContainer_options_optionsArea_imageDivisor", optionsAreaContentDiv, view);
		imageDivisor.addClass("pdfView_formContentContainer_options_optionsArea_divisor");
		
		imageYesButton = new CGRadioButton("pdfView_formContentContainer_options_optionsArea_imageYes", optionsAreaContentDiv, view, 
                i18n.get("pdf_viewer__options__yes__label"), 
                "imageRBGroup");
		imageNoButton = new CGRadioButton("pdfView_formContentContainer_options_optionsArea_imageNo", optionsAreaContentDiv, view,
                i18n.get("pdf_viewer__options__no__label"), 
                "imageRBGroup");
		
		imageYesButton.addClass("pdfView_formContentContainer_options_optionsArea_radiobutton");
		imageNoButton.addClass("pdfView_formContentContainer_options_optionsArea_radiobutton");
		
		imagePreview = new Image("pdfView_formContentContainer_options_optionsArea_appearanceImage", optionsAreaContentDiv, view);
		imagePreview.addClass("pdfView_formContentContainer_options_optionsArea_appearanceImage");
		
		// Only the preview is set here; the decoded image is loaded later by enableImage. A
		// non-empty custom path is read first, and a null result from that file falls back to the
		// default icon. Otherwise only the exact default-source value
		// "icon_big_semi_transparent_new" selects the new icon, and any other value, including the
		// missing-property default, selects the older one.
		if(!ClientProperties.getInstance().get(UserProperties.GRAPHICSIGNATURE_IMAGE_CUSTOMSOURCE, "").isEmpty()) {
			String imageBase64 = ImageHandler.retrieveBase64ImageFromFile(new File(ClientProperties.getInstance().get(UserProperties.GRAPHICSIGNATURE_IMAGE_CUSTOMSOURCE)));
			if(imageBase64 == null)
				imageBase64 = ImageHandler.retrieveBase64Image("icon_big_semi_transparent.png");
			imagePreview.setSource(imageBase64);
		} else {
			String imageSource = ClientProperties.getInstance().get(UserProperties.GRAPHICSIGNATURE_IMAGE_DEFAULTSOURCE, "icon_big_semi_transparent");
			if(imageSource.equals("icon_big_semi_transparent_new")) {
				imagePreview.setSource(ImageHandler.retrieveBase64Image("icon_big_semi_transparent_new.png"));
			}else {
				imagePreview.setSource(ImageHandler.retrieveBase64Image("icon_big_semi_transparent.png"));
			}
		}

		modifyImageButton = new Button("pdfView_formContentContainer_options_optionsArea_modifyImageBtn", optionsAreaContentDiv, view,
				() -> i18n.get("pdf_viewer__options__modify__label"));
		modifyImageButton.addClass("cg-button-secondary");
		modifyImageButton.addClass("pdfView_formContentContainer_options_optionsArea_modifyImageBtn");
		
		// Each handler acts only when its own button ends up checked, so an unchecking change on
		// the pair does nothing.
		imageYesButton.onChange(() -> {
			if(imageYesButton.isChecked()) {
				enableImage();
			}
		});
		
		imageNoButton.onChange(() -> {
			if(imageNoButton.isChecked()) {
				disableImage();
			}
		});
		
		// The image stays off unless the property is exactly "true"; a missing property defaults
		// to "true" and turns it on. For example, "TRUE" or "yes" both lead to disableImage.
		String useImageProperty = ClientProperties.getInstance().get(UserProperties.GRAPHICSIGNATURE_IMAGE, "true");
		if(!"true".equals(useImageProperty))  {
			imageNoButton.check(false);
			disableImage();
		} else {
			imageYesButton.check(false);
			enableImage();
		}
		
		// Only the first returned path is used, and an empty or null result does nothing. The
		// preview is set before the decode, so if ImageIO.read throws, the error is only logged
		// and the new preview and the builder's useImage flag stay as already set.
		modifyImageButton.onClick(event -> {
			FileDialog fileDialog = new FileDialog(view, i18n.get("pdf_viewer__options__select_image__dialog"), zalmeno.crypto.gui.utils.Constants.APPEARANCE_IMAGE_FORMATS);
			List<String> resFile = fileDialog.showOpenDialog(false);
			if(resFile != null && !resFile.isEmpty()) {
				try {
					File file = new File(resFile.get(0));					
					imagePreview.setSource(ImageHandler.retrieveBase64ImageFromFile(file));

					appearanceBuilder.setUseImage(true);
					image = ImageIO.read(file);
					appearanceBuilder.setImage(image);
				
					applyImageToAppearances(image, true);
				} catch (IOException e) {
					logger.error(e.getMessage(), e);
				}
			}
		});
		
		//Date
		
		Paragraph dateTitleLabel = new Paragraph("pdfView_formContentContainer_options_optionsArea_dateTitle", optionsAreaContentDiv, view,
				() -> i18n.get("pdf_viewer__options__date__label"));
		dateTitleLabel.addClass("pdfView_formContentContainer_options_optionsArea_title");
		
		DivContainer dateDivisor = new DivContainer("pdfView_formContentContainer_options_optionsArea_dateDivisor", optionsAreaContentDiv, view);
		dateDivisor.addClass("pdfView_formContentContainer_options_optionsArea_divisor");
		
		dateYesButton = new CGRadioButton("pdfView_formContentContainer_options_optionsArea_dateYes", optionsAreaContentDiv, view, 
                i18n.get("pdf_viewer__options__yes__label"), 
                "dateRBGroup");
		dateNoButton = new CGRadioButton("pdfView_formContentContainer_options_optionsArea_dateNo", optionsAreaContentDiv, view,
                i18n.get("pdf_viewer__options__no__label"), 
                "dateRBGroup");
		
		dateYesButton.addClass("pdfView_formContentContainer_options_optionsArea_radiobutton");
		dateNoButton.addClass("pdfView_formContentContainer_options_optionsArea_radiobutton");
		
		dateYesButton.onChange(() -> {
			if(dateYesButton.isChecked()) {
				applyShowDateTime(true);
			}
		});
		
		dateNoButton.onChange(() -> {
			if(dateNoButton.isChecked()) {
				applyShowDateTime(false);
			}
		});
		
		// Same exact-"true" test as the image: any other stored value hides the date, and a
		// missing one shows it.
		String showDateProperty = ClientProperties.getInstance().get(UserProperties.GRAPHICSIGNATURE_DATE, "true");
		if(!"true".equals(showDateProperty))  {
			dateNoButton.check(false);
			applyShowDateTime(false);
		} else {
			dateYesButton.check(false);
			applyShowDateTime(true);
		}
		
		//Location
		
		Paragraph locationTitleLabel = new Paragraph("pdfView_formContentContainer_options_optionsArea_locationTitle", optionsAreaContentDiv, view,
				() -> i18n.get("pdf_viewer__options__location__label"));
		locationTitleLabel.addClass("pdfView_formContentContainer_options_optionsArea_title");
		
		DivContainer locationDivisor = new DivContainer("pdfView_formContentContainer_options_optionsArea_locationDivisor", optionsAreaContentDiv, view);
		locationDivisor.addClass("pdfView_formContentContainer_options_optionsArea_divisor");
		
		locationYesButton = new CGRadioButton("pdfView_formContentContainer_options_optionsArea_locationYes", optionsAreaContentDiv, view, 
                i18n.get("pdf_viewer__options__yes__label"), 
                "locationRBGroup");
		locationNoButton = new CGRadioButton("pdfView_formContentContainer_options_optionsArea_locationNo", optionsAreaContentDiv, view,
                i18n.get("pdf_viewer__options__no__label"), 
                "locationRBGroup");
		
		locationYesButton.addClass("pdfView_formContentContainer_options_optionsArea_radiobutton");
		locationNoButton.addClass("pdfView_formContentContainer_options_optionsArea_radiobutton");
		
		locationTextBox = new TextInput("pdfView_formContentContainer_options_optionsArea_locationTextBox", optionsAreaContentDiv, view);
		locationTextBox.addClass("pdfView_textBox");
		locationTextBox.addClass("cg-textInput");
		
		// Copies the full current text, on every key release, to the builder and to each
		// appearance. No redraw is called here, unlike the image, date and PDF/A paths.
		locationTextBox.onKeyUp(event -> {
			String location = locationTextBox.getText();
			appearanceBuilder.setLocation(location);
			for(PdfDocument document : documents) {
				for(CGAppearance appearance : document.getAppearances()) {
					appearance.setLocation(location);
				}
			}
		});
		
		// Yes only shows the box again; since No emptied it, the user starts over with a blank
		// location.
		locationYesButton.onChange(() -> {
			if(locationYesButton.isChecked()) {
				locationTextBox.setVisible(true);
			}
		});
		
		// Choosing No hides the box and empties the box, the builder value and every appearance's
		// location, so a later Yes starts from an empty location.
		locationNoButton.onChange(() -> {
			if(locationNoButton.isChecked()) {
				locationTextBox.setVisible(false);
				locationTextBox.setText("");
				
				appearanceBuilder.setLocation("");
				for(PdfDocument document : documents) {
					for(CGAppearance appearance : document.getAppearances()) {
						appearance.setLocation("");
					}
				}
			}
		});
		
		// The opposite test from image and date: the location stays on unless the property is
		// exactly "false". For example, "False" or "no" still shows the box. In the No branch this
		// start-up step clears only the builder.
		String useLocationProperty = ClientProperties.getInstance().get(UserProperties.GRAPHICSIGNATURE_LOCALITA, "true");
		if(!"false".equals(useLocationProperty))  {
			locationYesButton.check(false);
			locationTextBox.setVisible(true);
		} else {
			locationNoButton.check(false);
			locationTextBox.setVisible(false);
			locationTextBox.setText("");
			
			appearanceBuilder.setLocation("");
		}
		
		//Reason
		
		Paragraph reasonTitleLabel = new Paragraph("pdfView_formContentContainer_options_optionsArea_reasonTitle", optionsAreaContentDiv, view,
				() -> i18n.get("pdf_viewer__options__reason__label"));
		reasonTitleLabel.addClass("pdfView_formContentContainer_options_optionsArea_title");
		
		DivContainer reasonDivisor = new DivContainer("pdfView_formContentContainer_options_optionsArea_reasonDivisor", optionsAreaContentDiv, view);
		reasonDivisor.addClass("pdfView_formContentContainer_options_optionsArea_divisor");
		
		reasonYesButton = new CGRadioButton("pdfView_formContentContainer_options_optionsArea_reasonYes", optionsAreaContentDiv, view, 
                i18n.get("pdf_viewer__options__yes__label"), 
                "reasonRBGroup");
		reasonNoButton = new CGRadioButton("pdfView_formContentContainer_options_optionsArea_reasonnNo", optionsAreaContentDiv, view,
                i18n.get("pdf_viewer__options__no__label"), 
                "reasonRBGroup");
		
		reasonYesButton.addClass("pdfView_formContentContainer_options_optionsArea_radiobutton");
		reasonNoButton.addClass("pdfView_formContentContainer_options_optionsArea_radiobutton");
		
		reasonTextBox = new TextInput("pdfView_formContentContainer_options_optionsArea_reasonTextBox", optionsAreaContentDiv, view);
		reasonTextBox.addClass("pdfView_textBox");
		reasonTextBox.addClass("cg-textInput");
		
		// Same as the location box: the builder and every appearance receive the whole text on
		// each key release, without a redraw.
		reasonTextBox.onKeyUp(event -> {
			String reason = reasonTextBox.getText();
			appearanceBuilder.setReason(reason);
			for(PdfDocument document : documents) {
				for(CGAppearance appearance : document.getAppearances()) {
					appearance.setReason(reason);
				}
			}
		});
				
		// Yes only shows the box; it stays empty because No cleared it.
		reasonYesButton.onChange(() -> {
			if(reasonYesButton.isChecked()) {
				reasonTextBox.setVisible(true);
			}
		});
		
		// Choosing No empties the box, the builder reason and every appearance's reason, so hidden
		// text is never kept.
		reasonNoButton.onChange(() -> {
			if(reasonNoButton.isChecked()) {
				reasonTextBox.setVisible(false);
				reasonTextBox.setText("");
				
				appearanceBuilder.setReason("");
				for(PdfDocument document : documents) {
					for(CGAppearance appearance : document.getAppearances()) {
						appearance.setReason("");
					}
				}
			}
		});
		
		// Like location, the reason stays on unless the property is exactly "false", and a missing
		// property counts as "true".
		String useReasonProperty = ClientProperties.getInstance().get(UserProperties.GRAPHICSIGNATURE_MOTIVO, "true");
		if(!"false".equals(useReasonProperty))  {
			reasonYesButton.check(false);
			reasonTextBox.setVisible(true);
		} else {
			reasonNoButton.check(false);
			reasonTextBox.setVisible(false);
			reasonTextBox.setText("");
			
			appearanceBuilder.setReason("");
		}
		
		//PDF/A
		Paragraph preservePDFATitleLabel = new Paragraph("pdfView_formContentContainer_options_optionsArea_preservePDFATitle", optionsAreaContentDiv, view,
				() -> i18n.get("pdf_viewer__options__preserve_pdfa__label"));
		preservePDFATitleLabel.addClass("pdfView_formContentContainer_options_optionsArea_title");
		
		DivContainer preservePDFADivisor = new DivContainer("pdfView_formContentContainer_options_optionsArea_preservePDFADivisor", optionsAreaContentDiv, view);
		preservePDFADivisor.addClass("pdfView_formContentContainer_options_optionsArea_divisor");
		
		preservePdfaYesButton = new CGRadioButton("pdfView_formContentContainer_options_optionsArea_preservePDFAYes", optionsAreaContentDiv, view, 
                i18n.get("pdf_viewer__options__yes__label"), 
                "preservePDFARBGroup");
		preservePdfaNoButton = new CGRadioButton("pdfView_formContentContainer_options_optionsArea_preservePDFANo", optionsAreaContentDiv, view,
                i18n.get("pdf_viewer__options__no__label"), 
                "preservePDFARBGroup");
		
		preservePdfaYesButton.addClass("pdfView_formContentContainer_options_optionsArea_radiobutton");
		preservePdfaNoButton.addClass("pdfView_formContentContainer_options_optionsArea_radiobutton");
		
		preservePdfaYesButton.onChange(() -> {
			if(preservePdfaYesButton.isChecked()) {
				applyPreservePdfa(true);
			}
		});
		
		preservePdfaNoButton.onChange(() -> {
			if(preservePdfaNoButton.isChecked()) {
				applyPreservePdfa(false);
			}
		});
		
		// Exact-"true" test as for image and date. At start only the builder flag is set; the
		// change handlers below also push the flag to the appearances on later toggles.
		String preservePDFAProperty = ClientProperties.getInstance().get(UserProperties.GRAPHICSIGNATURE_PRESERVEPDFA, "true");
		if(!"true".equals(preservePDFAProperty))  {
			preservePdfaNoButton.check(false);
			appearanceBuilder.setPreservePDFA(false);
		} else {
			preservePdfaYesButton.check(false);
			appearanceBuilder.setPreservePDFA(true);
		}
		
		//Vertical toggle bar that expands or collapses the options area
		
		DivContainer verticalAreaDiv = new DivContainer("pdfView_formContentContainer_options_verticalArea", optionsContainerDiv, view);
		verticalAreaDiv.addClass("pdfView_formContentContainer_options_verticalArea");
				
		Paragraph optionsLabel = new Paragraph("pdfView_formContentContainer_options_optionsLabel", verticalAreaDiv, view,
				() -> i18n.get("pdf_viewer__options__label"));
		optionsLabel.addClass("pdfView_formContentContainer_options_optionsLabel");
				
		SpanContainer verticalAlignerSpan = new SpanContainer("pdfView_formContentContainer_options_verticalAligner", verticalAreaDiv, view);
		verticalAlignerSpan.addClass("pdfView_formContentContainer_options_verticalAligner");
		
		Image toggleImage = new Image("pdfView_formContentContainer_options_toggleImage", verticalAreaDiv, view);
		toggleImage.addClass("pdfView_formContentContainer_options_toggleImage");
		toggleImage.setSource(arrowLeftImage);
				
		// Each click flips the shared flag, shows or hides the options area to match, and swaps
		// the arrow: right while expanded, left while collapsed.
		verticalAreaDiv.onClick(event -> {
			optionsExpanded = !optionsExpanded;
			optionsAreaDiv.setVisible(optionsExpanded);
			if(optionsExpanded) {
				toggleImage.setSource(arrowRightImage);
			} else {
				toggleImage.setSource(arrowLeftImage);
			}
		});
	}
	
	/**
	 * When no image is cached, tries the custom file first; a null base64 (empty property or
	 * unreadable file) falls back to loadDefaultImage. If the decode throws, the field stays null
	 * and null is still pushed with useImage true. It then enables the preview and the modify
	 * button, and sends the image to the builder and to every appearance.
	 */
	private void enableImage() {
		if(image == null) {
			String imageBase64 = null;
			File file = null;
			if(!ClientProperties.getInstance().get(UserProperties.GRAPHICSIGNATURE_IMAGE_CUSTOMSOURCE, "").isEmpty()) {
				file = new File(ClientProperties.getInstance().get(UserProperties.GRAPHICSIGNATURE_IMAGE_CUSTOMSOURCE, ""));
				imageBase64 = ImageHandler.retrieveBase64ImageFromFile(file);
			}
			
			if(imageBase64 != null) {
				imagePreview.setSource(imageBase64);
			
				try {
					image = ImageIO.read(file);
				} catch (IOException e) {
					logger.error(e.getMessage(), e);
				}
			} else {
				loadDefaultImage();
			}
			
		}
		imagePreview.removeClass("disabled_image");
		modifyImageButton.setDisable(false);
		
		appearanceBuilder.setUseImage(true);
		appearanceBuilder.setImage(image);
		
		applyImageToAppearances(image, true);
	}

	/**
	 * ImageIO reads from a file here, so the bundled icon is copied to a temporary file first,
	 * while the preview gets the base64 of the same resource. The icon choice follows the same
	 * exact-match rule as the constructor. On IOException the error is logged and the field keeps
	 * its previous value, null when called from enableImage.
	 */
	private void loadDefaultImage() {
		String imageBase64;
		File file = null;
		try {
			file = TmpFileUtils.createTempFile("defImage", ".img");
			
			String imageSource = ClientProperties.getInstance().get(UserProperties.GRAPHICSIGNATURE_IMAGE_DEFAULTSOURCE, "icon_big_semi_transparent");
			if(imageSource.equals("icon_big_semi_transparent_new")) {
				imageBase64 = ImageHandler.retrieveBase64Image("icon_big_semi_transparent_new.png");		
				ImageHandler.retrieveImageFromResourcesToFile("icon_big_semi_transparent_new.png", file);
			}else {
				imageBase64 = ImageHandler.retrieveBase64Image("icon_big_semi_transparent.png");			
				ImageHandler.retrieveImageFromResourcesToFile("icon_big_semi_transparent.png", file);
			}
			
			imagePreview.setSource(imageBase64);

			image = ImageIO.read(file);
		} catch (IOException e) {
			logger.error(e.getMessage(), e);
		} finally {
			// The temporary copy is only needed while ImageIO reads it, so it is removed on both
			// the success and the error path, when it was created.
			if(file != null) {
				file.delete();
			}
		}
	}
	
	/**
	 * Greys the preview through the "disabled_image" CSS class and disables the modify button. It
	 * sends null and useImage false to the builder and all appearances, but leaves the cached
	 * field as it is for a later enableImage.
	 */
	private void disableImage() {
		imagePreview.addClass("disabled_image");		
		modifyImageButton.setDisable(true);
		
		appearanceBuilder.setUseImage(false);
		appearanceBuilder.setImage(null);
		
		applyImageToAppearances(null, false);
	}
	
	/**
	 * Sets the flag and the image on every appearance of every document and redraws each one. With
	 * an empty documents list, or documents without appearances, only the builder keeps the
	 * setting.
	 */
	private void applyImageToAppearances(BufferedImage image, boolean useImage) {
		for(PdfDocument document : documents) {
			for(CGAppearance appearance : document.getAppearances()) {
				appearance.setUseImage(useImage);
				appearance.setImage(image);
				appearance.redraw();
			}
		}
	}
	
	/**
	 * Writes the builder first so new appearances built from it match, then updates and redraws
	 * every existing appearance.
	 */
	private void applyShowDateTime(boolean showDateTime) {
		appearanceBuilder.setShowDateTime(showDateTime);
		for(PdfDocument document : documents) {
			for(CGAppearance appearance : document.getAppearances()) {
				appearance.setShowDateTime(showDateTime);
				appearance.redraw();
			}
		}
	}
	
	/**
	 * Same pattern as the date: the builder first, then every existing appearance is updated and
	 * redrawn.
	 */
	private void applyPreservePdfa(boolean preservePdfa) {
		appearanceBuilder.setPreservePDFA(preservePdfa);
		for(PdfDocument document : documents) {
			for(CGAppearance appearance : document.getAppearances()) {
				appearance.setPreservePDFA(preservePdfa);
				appearance.redraw();
			}
		}
	}
	
	/**
	 * Removes only the ten radio buttons, each guarded against null; the containers, text inputs
	 * and images are not removed by this method.
	 */
	public void remove() {
		if(imageYesButton != null)
			imageYesButton.remove();
		if(imageNoButton != null)
			imageNoButton.remove();
		if(dateYesButton != null)
			dateYesButton.remove();
		if(dateNoButton != null)
			dateNoButton.remove();
		if(locationYesButton != null)
			locationYesButton.remove();
		if(locationNoButton != null)
			locationNoButton.remove();
		if(reasonYesButton != null)
			reasonYesButton.remove();
		if(reasonNoButton != null)
			reasonNoButton.remove();
		if(preservePdfaYesButton != null)
			preservePdfaYesButton.remove();
		if(preservePdfaNoButton != null)
			preservePdfaNoButton.remove();
	}
	
}
