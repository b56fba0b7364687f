/*
 * Builds the toolbar commands for a PDF viewer; each command pairs an icon view and a label with
 * either a Runnable or a ToolSubMenuSpec that drives the given PDFView. Many direct commands
 * return early when no document is open, clear text selection, annotation selection and the
 * context menu, and then start a PDFView mode. Submenu commands start a mode in onActivate and end
 * it in onDeactivate: markup tools run with an instant undo history, and drawing tools run a
 * DrawService session whose confirmed bitmap is handed on. Child commands and their submenu share
 * final locals, so the brush and eraser activation flags follow whatever brush the draw view
 * reports. Color choices are written to static LibConfiguration fields and saved as local
 * settings.
 */
package udk.android.reader.view.pdf.menu;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Toast;

import java.io.File;
import java.util.List;

import udk.android.reader.env.LibConfiguration;
import udk.android.reader.env.LibConstant;
import udk.android.reader.pdf.annotation.AnnotationService;
import udk.android.reader.res.DrawingResourceService;
import udk.android.reader.res.Message;
import udk.android.reader.view.pdf.PDFView;
import udk.android.reader.view.pdf.draw.AudioCapture;
import udk.android.reader.view.pdf.draw.AudioDrawView;
import udk.android.reader.view.pdf.draw.Brush;
import udk.android.reader.view.pdf.draw.BrushSettingView;
import udk.android.reader.view.pdf.draw.DrawService;
import udk.android.reader.view.pdf.draw.DrawView;
import udk.android.reader.view.pdf.draw.Pen;
import udk.android.reader.view.pdf.draw.SCanvasDrawView;
import udk.android.reader.view.pdf.draw.SPenSupport;
import udk.android.util.ActivityUtil;
import udk.android.util.AssignChecker;
import udk.android.util.State;
import udk.android.util.SystemUtil;
import udk.android.util.WorkHandler;
import udk.android.util.Workable;
import udk.android.util.vo.menu.ToolMenuCommand;
import udk.android.util.vo.menu.ToolSubMenuSpec;

/**
 * Stateless static factory; every command keeps its state in the closures of the PDFView and
 * locals captured when it is built.
 */
public class ToolMenuCommandFactory {
	/**
	 * Besides serving as a toolbar icon, the view returned here is used in
	 * forAnnotationCreateImageDrawSimple only as a source of a drawable when the color changes.
	 */
	private static ImageView colorPickerIcon(Context context, int color) {
		DrawingResourceService drawingResourceService = DrawingResourceService.getInstance();

		ImageView view = drawingResourceService.makeColorPickerIconView(context, color, false);

		return view;
	}
	
	private static View annotationIcon(Context context, String name) {
		DrawingResourceService drawingResourceService = DrawingResourceService.getInstance();

		View view = drawingResourceService.makeAnnotationIconView(context, name);

		return view;
	}
	
	/**
	 * Same factory as annotationIcon but passes true; the three continuous markup commands use
	 * this variant.
	 */
	private static View annotationIconBordered(Context context, String name) {
		DrawingResourceService drawingResourceService = DrawingResourceService.getInstance();

		View view = drawingResourceService.makeAnnotationIconView(context, name, true);

		return view;
	}

	private static View iconView(Context context, String name) {
		DrawingResourceService drawingResource = DrawingResourceService.getInstance();

		View view = drawingResource.makeIconView(context, name);

		return view;
	}
	
	/**
	 * One command toggles recording. The first press starts a WAV u-law capture and renames the
	 * command to "Stop Record". The next press stops the capture, names the command back and hands
	 * the recording to the draw service.
	 */
	public static ToolMenuCommand forAnnotationCreateAudioRecord(final PDFView pdfv) {
		// Unlike most commands here, this action does not check isOpened; it returns early only
		// when the view has no DrawService.
		final Context context = pdfv.getContext();
		
		// The action is attached after construction because the Runnable must refer to the command
		// itself in order to rename it.
		final ToolMenuCommand editNoteCommand = new ToolMenuCommand(iconView(context, "mic"), "audio record", null);
		
		editNoteCommand.setAction(new Runnable() {
			@Override
			public void run() {
				DrawService drawService = pdfv.getDrawService();
				
				if (drawService == null) {
					return;
				}
				
				// uiStart runs on every press and its result is ignored, so the spec read next is
				// expected to be an AudioDrawView for the cast to succeed.
				drawService.uiStart(AudioDrawView.class);
				
				AudioDrawView repView = (AudioDrawView)drawService.getDrawViewSpec();
				
				// Whether a recording is running is read from the AudioDrawView, not stored in the
				// command, so the label always follows the view's state.
				if (repView.isRecordingInProgress()) {
					repView.stopRecording();
					
					// Audio data, file path and format are read only after stopRecording, then
					// bundled into one record for the draw service.
					AudioCapture audioCapture = repView.getAudioCapture();
					
					DrawService.AudioRecord audioRecord = new DrawService.AudioRecord();
					
					audioRecord.audioData = audioCapture.getAudioData();

					audioRecord.audioDataRef = audioCapture.getRecordFilePath();
					
					audioRecord.format = audioCapture.getRecordFileFormat();
					
					editNoteCommand.setName("audio record");

					drawService.setAudioRecord(audioRecord);
				} else {
					repView.startRecording(AudioCapture.CAPTURE_FORMAT_WAV_ULAW);
					
					editNoteCommand.setName("Stop Record");
				}
			}
		});
			
		return editNoteCommand;
	}

	/**
	 * No mode of its own: the command clears selections and the context menu, then asks the view
	 * to begin placing a file attachment.
	 */
	public static ToolMenuCommand forAnnotationCreateFileAttachment(final PDFView pdfv) {
		return new ToolMenuCommand(annotationIcon(pdfv.getContext(), "FileAttachment"), Message.FILE_ATTACHMENT,
				new Runnable() {
					@Override
					public void run() {
						if (!pdfv.isOpened()) {
							return;
						}

						pdfv.disposeTextSelection();
						pdfv.deselectAnnotation();
						pdfv.deactivateContextMenu();

						pdfv.addAnnotationFileAttachmentStart();
					}
				});
	}

	/**
	 * The parent command has no action; choosing it opens the submenu, whose onActivate switches
	 * the view into continuous highlight mode.
	 */
	public static ToolMenuCommand forAnnotationCreateHighlightContinuously(final PDFView pdfv) {
		final Context context = pdfv.getContext();

		final AnnotationService pas = pdfv.getAnnotationService();

		final ToolMenuCommand hightlightCommand = new ToolMenuCommand(annotationIconBordered(context, "Highlight"),
				Message.HIGHLIGHT,
				null);

		ToolSubMenuSpec highlightSubMenu = new ToolSubMenuSpec() {
			@Override
			public String getTag() {
				return "TOOLBAR_SUBMENU_HIGHLIGHT";
			}

			@Override
			public void onActivate() {
				if (!pdfv.isOpened()) {
					return;
				}

				pdfv.deselectAnnotation();
				pdfv.deactivateContextMenu();

				pdfv.addAnnotationHighlightStartContinuous();

				// The history started here is undone step by step by the Undo child and cleared in
				// onDeactivate, so these three calls bracket one highlight session.
				pas.instantHistoryInit();

				Toast.makeText(
						pdfv.getContext(),
						Message.ONE_FINGER_DRAG_FOR_SELECT_TEXT_TWO_FINGER_DRAG_FOR_SCROLL_WITHIN_CURRENT_PAGE,
						Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onDeactivate() {
				pas.instantHistoryClear();

				// Removing the drag listener on deactivation stops one-finger drags from still
				// being routed to the markup tool after the submenu closes.
				pdfv.getInteractionService().setDragListener(null);
			}
		};

		// The picker opens on the current static highlight color; a pick first updates the static
		// field, then stores the same value under the highlight key.
		highlightSubMenu.addMenu(new ColorPickerToolMenuCommand(context, LibConfiguration.ANNOTATION_COLOR_HIGHLIGHT,
				false, new Workable() {
					@Override
					public void work(Object color) {
						// The Workable is raw, so this cast is unchecked; a picker that passed
						// anything other than an Integer would throw ClassCastException here.
						LibConfiguration.ANNOTATION_COLOR_HIGHLIGHT = (Integer) color;
						LibConfiguration.updateLocalSetting(context,
								LibConstant.GLOBAL_CONFKEY_ANNOTATION_COLOR_HIGHLIGHT,
								LibConfiguration.ANNOTATION_COLOR_HIGHLIGHT);
					}
				}));

		highlightSubMenu.addMenu(new ToolMenuCommand(iconView(context, "undo"), Message.UNDO, new Runnable() {
			@Override
			public void run() {
				pas.instantHistoryUndo();
			}
		}));

		hightlightCommand.setSubmenus(highlightSubMenu);

		return hightlightCommand;
	}

	public static ToolMenuCommand forAnnotationCreateImage(final PDFView pdfv) {
		return new ToolMenuCommand(annotationIcon(pdfv.getContext(), "Stamp"), Message.IMAGE, new Runnable() {
			@Override
			public void run() {
				if (!pdfv.isOpened()) {
					return;
				}

				pdfv.disposeTextSelection();
				pdfv.deselectAnnotation();
				pdfv.deactivateContextMenu();
				pdfv.getOnAddImageAnnotation().run();
			}
		});
	}
	
	/**
	 * Default draw handling: a null bitmap adds nothing; otherwise the image is placed with a rect
	 * at the origin sized to the bitmap, for example 300x120 gives RectF(0, 0, 300, 120).
	 */
	public static ToolMenuCommand forAnnotationCreateImageDraw(final PDFView pdfv) {
		return forAnnotationCreateImageDraw(pdfv, "draw", new Workable<Bitmap>() {
			@Override
			public void work(Bitmap aBitmap) {
				if (aBitmap != null) {
					pdfv.addAnnotationCompactImage(aBitmap,
						new RectF(0, 0, aBitmap.getWidth(), aBitmap.getHeight()));
				}
			}
		});
	}

	/**
	 * Shared draw submenu; the caller picks the parent icon and decides what to do with the
	 * confirmed bitmap, which is how forSign reuses it.
	 */
	public static ToolMenuCommand forAnnotationCreateImageDraw(final PDFView pdfv, final String afterIconName, final Workable<Bitmap> aBitmapWorkable) {
		final Context context = pdfv.getContext();

		// Both child commands exist before either action is set, so each action can refresh the
		// activation flags of both.
		final ToolMenuCommand brushCommand = new ToolMenuCommand(iconView(context, "brush"), "brush", null);

		final ToolMenuCommand eraserCommand = new ToolMenuCommand(iconView(context, "erase"), "eraser", null);

		brushCommand.setAction(new Runnable() {
			@Override
			public void run() {
				final DrawView drawView = (DrawView) pdfv.getDrawService().getDrawViewSpec();

				// A press while the eraser is current only switches back to the drawing brush; a
				// press while drawing opens the brush settings dialog instead.
				if (drawView.isCurrentEraserBrush()) {
					drawView.changeToDrawBrush();

					// Flags are read back from the draw view rather than set to fixed values, so
					// the buttons show exactly what the view reports after the switch.
					brushCommand.setActivated(drawView.isCurrentDrawBrush());
					eraserCommand.setActivated(drawView.isCurrentEraserBrush());

					return;
				}

				final BrushSettingView brushSettingView = new BrushSettingView(context,
					drawView.getAvailableDrawBrushes(), drawView.getCurrentBrush());

				// The setting view is wrapped in a ScrollView so a long brush list can scroll
				// inside the dialog.
				ScrollView scrollView = new ScrollView(context);
				scrollView.addView(brushSettingView);

				if (SystemUtil.needWhiteBackgroundForTheme(context)) {
					scrollView.setBackgroundColor(Color.WHITE);
				}

				new AlertDialog.Builder(context).setTitle(Message.BRUSH).setView(scrollView)
						.setPositiveButton(Message.CONFIRM, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// commitSetting runs before getSelectedBrush is read; Cancel has a
								// null listener, so nothing is committed and the current brush
								// stays as it was.
								brushSettingView.commitSetting();
								drawView.setCurrentBrush(brushSettingView.getSelectedBrush());
							}
						}).setNegativeButton(Message.CANCEL, null).show();
			}
		});

		eraserCommand.setAction(new Runnable() {
			@Override
			public void run() {
				final DrawView drawView = (DrawView) pdfv.getDrawService().getDrawViewSpec();

				// Mirror of the brush action: the first press switches to the eraser, and a press
				// while erasing opens settings for the eraser brushes.
				if (drawView.isCurrentDrawBrush()) {
					drawView.changeToEraserBrush();

					brushCommand.setActivated(drawView.isCurrentDrawBrush());
					eraserCommand.setActivated(drawView.isCurrentEraserBrush());

					return;
				}

				final BrushSettingView brushSettingView = new BrushSettingView(context,
				drawView.getAvailableEraserBrushes(), drawView.getCurrentBrush());

				ScrollView scrollView = new ScrollView(context);
				scrollView.addView(brushSettingView);

				if (SystemUtil.needWhiteBackgroundForTheme(context)) {
					scrollView.setBackgroundColor(Color.WHITE);
				}

				new AlertDialog.Builder(context).setTitle(Message.BRUSH).setView(scrollView)
						.setPositiveButton(Message.CONFIRM, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								brushSettingView.commitSetting();
								drawView.setCurrentBrush(brushSettingView.getSelectedBrush());
							}
						}).setNegativeButton(Message.CANCEL, null).show();
			}
		});

		ToolSubMenuSpec drawSubMenu = new ToolSubMenuSpec() {
			@Override
			public String getTag() {
				return "TOOLBAR_SUBMENU_DRAW";
			}

			@Override
			public void onActivate() {
				if (!pdfv.isOpened()) {
					return;
				}

				pdfv.disposeTextSelection();
				pdfv.deselectAnnotation();
				pdfv.deactivateContextMenu();

				DrawService drawService = pdfv.getDrawService();

				// Flags are refreshed only when uiStart reports success; on false the child
				// commands keep their previous activation state.
				if (drawService.uiStart(DrawView.class)) {
					DrawView drawView = (DrawView)drawService.getDrawViewSpec();

					brushCommand.setActivated(drawView.isCurrentDrawBrush());
					eraserCommand.setActivated(drawView.isCurrentEraserBrush());
				}
			}

			@Override
			public void onDeactivate() {
				DrawService drawService = pdfv.getDrawService();

				// The bitmap from uiEndConfirm may be null, and the workable receives it
				// unchecked, so each workable must handle null itself.
				Bitmap bitmap = drawService.uiEndConfirm();

				aBitmapWorkable.work(bitmap);
			}
		};

		drawSubMenu.addMenu(brushCommand);
		drawSubMenu.addMenu(eraserCommand);

		// The parent has no action, so all behaviour lives in the submenu; its icon name comes
		// from the caller while the label stays "draw".
		ToolMenuCommand drawCommand = new ToolMenuCommand(iconView(context, afterIconName), "draw", null);

		drawCommand.setSubmenus(drawSubMenu);

		return drawCommand;
	}

	/**
	 * Simplified drawing: a single Pen brush with a chosen color and stroke width 2, an eraser,
	 * and the palm rejection toggle.
	 */
	public static ToolMenuCommand forAnnotationCreateImageDrawSimple(final PDFView pdfv) {
		final Context context = pdfv.getContext();

		// State holds the chosen color across dialog callbacks and submenu activations, since
		// anonymous classes can only capture final locals; it starts as red.
		final State state = new State();
		state.intState = Color.RED;

		final ImageView colorIconView = colorPickerIcon(context, state.intState);

		final ToolMenuCommand brushCommand = new ToolMenuCommand(colorIconView, "color", null);

		final ToolMenuCommand eraserCommand = new ToolMenuCommand(iconView(context, "erase"), "eraser", null);

		brushCommand.setAction(new Runnable() {
			@Override
			public void run() {
				DrawView drawView = (DrawView) pdfv.getDrawService().getDrawViewSpec();

				// The dialog opens on the last chosen color; colorChanged applies the pick to the
				// first Pen among the draw brushes and makes it current.
				ColorPickerDialog colorPickerDialog = new ColorPickerDialog(context, state.intState,
						new ColorPickerDialog.OnColorChangedListener() {
							@Override
							public void colorChanged(int color) {
								DrawView drawView = (DrawView) pdfv.getDrawService().getDrawViewSpec();

								List<Brush> drawBrushes = drawView.getAvailableDrawBrushes();

								// With no Pen among the draw brushes the loop finds nothing, so
								// the saved color and icon stay unchanged, but the flags below are
								// still refreshed.
								for (Brush drawBrush : drawBrushes) {
									if (drawBrush instanceof Pen) {
										state.intState = color;

										drawBrush.setColor(color);

										// A fresh icon is built only to take its drawable; the
										// view shown in the toolbar stays colorIconView.
										colorIconView.setImageDrawable(colorPickerIcon(context, color).getDrawable());

										drawView.setCurrentBrush(drawBrush);

										break;
									}
								}

								brushCommand.setActivated(drawView.isCurrentDrawBrush());
								eraserCommand.setActivated(drawView.isCurrentEraserBrush());
							}
						});

				colorPickerDialog.show();

				// These flags are refreshed right after show(); colorChanged refreshes them again
				// once a color is actually picked.
				brushCommand.setActivated(drawView.isCurrentDrawBrush());
				eraserCommand.setActivated(drawView.isCurrentEraserBrush());
			}
		});

		eraserCommand.setAction(new Runnable() {
			@Override
			public void run() {
				DrawView drawView = (DrawView)pdfv.getDrawService().getDrawViewSpec();

				// Unlike the full variant, pressing the eraser while already erasing does nothing;
				// drawing resumes only through the color command, which sets the Pen as current.
				if (drawView.isCurrentDrawBrush()) {
					drawView.changeToEraserBrush();

					brushCommand.setActivated(drawView.isCurrentDrawBrush());
					eraserCommand.setActivated(drawView.isCurrentEraserBrush());
				}
			}
		});

		ToolSubMenuSpec drawSubMenu = new ToolSubMenuSpec() {
			@Override
			public String getTag() {
				return "TOOLBAR_SUBMENU_DRAW";
			}

			@Override
			public void onActivate() {
				if (!pdfv.isOpened()) {
					return;
				}

				pdfv.disposeTextSelection();
				pdfv.deselectAnnotation();
				pdfv.deactivateContextMenu();

				DrawService drawService = pdfv.getDrawService();

				if (drawService.uiStart(DrawView.class)) {
					DrawView drawView = (DrawView)drawService.getDrawViewSpec();

					// The saved color and a stroke width of 2 are applied to the first Pen on
					// every activation, so each session starts with the last color picked here.
					List<Brush> drawBrushes = drawView.getAvailableDrawBrushes();
					Brush useBrush = null;

					for (Brush drawBrush : drawBrushes)  {
						if (drawBrush instanceof Pen) {
							useBrush = drawBrush;

							break;
						}
					}

					if (useBrush != null) {
						useBrush.setColor(state.intState);
						useBrush.setStrokeWidth(2);

						drawView.setCurrentBrush(useBrush);
					}

					brushCommand.setActivated(drawView.isCurrentDrawBrush());
					eraserCommand.setActivated(drawView.isCurrentEraserBrush());
				}
			}

			@Override
			public void onDeactivate() {
				DrawService drawService = pdfv.getDrawService();

				// Same handling as the default workable, written inline: a null bitmap adds
				// nothing, otherwise it becomes an image annotation sized to the bitmap.
				Bitmap bitmap = drawService.uiEndConfirm();

				if (bitmap != null) {
					pdfv.addAnnotationCompactImage(bitmap, new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()));
				}
			}
		};

		drawSubMenu.addMenu(brushCommand);
		drawSubMenu.addMenu(eraserCommand);
		// This toggle flips the same static flag as every other palm rejection command.
		drawSubMenu.addMenu(ToolMenuCommandFactory.forAnnotationPalmRejection(pdfv));

		ToolMenuCommand drawCommand = new ToolMenuCommand(iconView(context, "draw"), "draw", null);

		drawCommand.setSubmenus(drawSubMenu);

		return drawCommand;
	}

	public static ToolMenuCommand forAnnotationCreateImageSpenDraw(final PDFView pdfv) {
		return forAnnotationCreateImageSpenDraw(pdfv, "draw_spen", new Workable<Bitmap>() {
			@Override
			public void work(Bitmap aBitmap) {
				if (aBitmap != null) {
					pdfv.addAnnotationCompactImage(aBitmap,
							new RectF(0, 0, aBitmap.getWidth(), aBitmap.getHeight()));
				}
			}
		});
	}

	/**
	 * Returns null when SPenSupport.avail() is false, so callers must be ready for no command; its
	 * brush and erase children only forward to the draw view.
	 */
	public static ToolMenuCommand forAnnotationCreateImageSpenDraw(final PDFView pdfv, final String afterIconName, final Workable<Bitmap> aBitmapWorkable) {
		if (!SPenSupport.avail()) {
			return null;
		}

		final Context context = pdfv.getContext();

		ToolSubMenuSpec drawSubMenu = new ToolSubMenuSpec() {
			@Override
			public String getTag() {
				return "TOOLBAR_SUBMENU_DRAW";
			}

			@Override
			public void onActivate() {
				if (!pdfv.isOpened()) {
					return;
				}

				pdfv.disposeTextSelection();
				pdfv.deselectAnnotation();
				pdfv.deactivateContextMenu();

				DrawService drawService = pdfv.getDrawService();

				// The result of uiStart is ignored; the child actions cast the current spec to
				// SCanvasDrawView when pressed.
				drawService.uiStart(SCanvasDrawView.class);
			}

			@Override
			public void onDeactivate() {
				DrawService drawService = pdfv.getDrawService();

				Bitmap bitmap = drawService.uiEndConfirm();

				aBitmapWorkable.work(bitmap);
			}
		};

		// These children set no activation flags, so the toolbar does not show which tool is
		// current in this variant.
		drawSubMenu.addMenu(new ToolMenuCommand(iconView(context, "brush"), "brush", new Runnable() {
			@Override
			public void run() {
				SCanvasDrawView scanvasDrawView = (SCanvasDrawView) pdfv.getDrawService().getDrawViewSpec();

				scanvasDrawView.onPen();
			}
		}));

		drawSubMenu.addMenu(new ToolMenuCommand(iconView(context, "erase"), "erase", new Runnable() {
			@Override
			public void run() {
				SCanvasDrawView scanvasDrawView = (SCanvasDrawView) pdfv.getDrawService().getDrawViewSpec();

				scanvasDrawView.onErase();
			}
		}));

		ToolMenuCommand drawCommand = new ToolMenuCommand(iconView(context, afterIconName), "draw", null);

		drawCommand.setSubmenus(drawSubMenu);

		return drawCommand;
	}

	/**
	 * Same structure as the highlight command, with its own submenu tag, start call, color field
	 * and settings key.
	 */
	public static ToolMenuCommand forAnnotationCreateStrikeOutContinuously(final PDFView pdfv) {
		final Context context = pdfv.getContext();

		final AnnotationService pas = pdfv.getAnnotationService();

		final ToolMenuCommand strikeOutCommand = new ToolMenuCommand(annotationIconBordered(context, "StrikeOut"),
				Message.STRIKEOUT,
				null);

		ToolSubMenuSpec strikeOutSubMenu = new ToolSubMenuSpec() {
			@Override
			public String getTag() {
				return "TOOLBAR_SUBMENU_STRIKEOUT";
			}

			@Override
			public void onActivate() {
				if (!pdfv.isOpened()) {
					return;
				}

				pdfv.deselectAnnotation();
				pdfv.deactivateContextMenu();

				pdfv.addAnnotationStrikeOutStartContinuous();

				pas.instantHistoryInit();

				Toast.makeText(
						pdfv.getContext(),
						Message.ONE_FINGER_DRAG_FOR_SELECT_TEXT_TWO_FINGER_DRAG_FOR_SCROLL_WITHIN_CURRENT_PAGE,
						Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onDeactivate() {
				pas.instantHistoryClear();

				pdfv.getInteractionService().setDragListener(null);
			}
		};

		// A pick updates the static strike-out color first and then stores the same value under
		// the strike-out key.
		strikeOutSubMenu.addMenu(new ColorPickerToolMenuCommand(context, LibConfiguration.ANNOTATION_COLOR_STRIKEOUT,
				false, new Workable() {
			@Override
			public void work(Object color) {
				LibConfiguration.ANNOTATION_COLOR_STRIKEOUT = (Integer) color;
				LibConfiguration.updateLocalSetting(context,
						LibConstant.GLOBAL_CONFKEY_ANNOTATION_COLOR_STRIKEOUT,
						LibConfiguration.ANNOTATION_COLOR_STRIKEOUT);
			}
		}));

		strikeOutSubMenu.addMenu(new ToolMenuCommand(iconView(context, "undo"), Message.UNDO, new Runnable() {
			@Override
			public void run() {
				pas.instantHistoryUndo();
			}
		}));

		strikeOutCommand.setSubmenus(strikeOutSubMenu);

		return strikeOutCommand;
	}

	/**
	 * A single-shot command with no submenu: it clears selections and starts typewriter placement.
	 */
	public static ToolMenuCommand forAnnotationCreateTypeWriter(final PDFView pdfv) {
		return new ToolMenuCommand(iconView(pdfv.getContext(), "FreeTextTypeWriterAnnotation"),
				Message.TYPE_WRITER,
				new Runnable() {
			@Override
			public void run() {
				if (!pdfv.isOpened()) {
					return;
				}

				pdfv.disposeTextSelection();
				pdfv.deselectAnnotation();
				pdfv.deactivateContextMenu();

				pdfv.addAnnotationTypeWriterStart();
			}
		});
	}

	/**
	 * Same structure as the highlight and strike-out commands, using the underline start call,
	 * color field and key.
	 */
	public static ToolMenuCommand forAnnotationCreateUnderlineContinuously(final PDFView pdfv) {
		final Context context = pdfv.getContext();

		final AnnotationService pas = pdfv.getAnnotationService();

		final ToolMenuCommand underlineCommand = new ToolMenuCommand(annotationIconBordered(context,
				"Underline"),
				Message.UNDERLINE,
				null);

		ToolSubMenuSpec underlineSubMenu = new ToolSubMenuSpec() {
			@Override
			public String getTag() {
				return "TOOLBAR_SUBMENU_UNDERLINE";
			}

			@Override
			public void onActivate() {
				if (!pdfv.isOpened()) {
					return;
				}

				pdfv.deselectAnnotation();
				pdfv.deactivateContextMenu();

				pdfv.addAnnotationUnderlineStartContinuous();

				pas.instantHistoryInit();

				Toast.makeText(
						pdfv.getContext(),
						Message.ONE_FINGER_DRAG_FOR_SELECT_TEXT_TWO_FINGER_DRAG_FOR_SCROLL_WITHIN_CURRENT_PAGE,
						Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onDeactivate() {
				pas.instantHistoryClear();

				pdfv.getInteractionService().setDragListener(null);
			}
		};

		underlineSubMenu.addMenu(new ColorPickerToolMenuCommand(context, LibConfiguration.ANNOTATION_COLOR_UNDERLINE,
				false, new Workable() {
			@Override
			public void work(Object color) {
				LibConfiguration.ANNOTATION_COLOR_UNDERLINE = (Integer) color;
				LibConfiguration.updateLocalSetting(context,
						LibConstant.GLOBAL_CONFKEY_ANNOTATION_COLOR_UNDERLINE,
						LibConfiguration.ANNOTATION_COLOR_UNDERLINE);
			}
		}));

		underlineSubMenu.addMenu(new ToolMenuCommand(iconView(context, "undo"), Message.UNDO, new Runnable() {
			@Override
			public void run() {
				pas.instantHistoryUndo();
			}
		}));

		underlineCommand.setSubmenus(underlineSubMenu);

		return underlineCommand;
	}

	/**
	 * The list callback is optional; when the view has none, pressing the command does nothing.
	 */
	public static ToolMenuCommand forAnnotationList(final PDFView pdfv) {
		return new ToolMenuCommand(iconView(pdfv.getContext(), "annotlist"), Message.ANNOTATION_LIST, new Runnable() {
			@Override
			public void run() {
				if (!pdfv.isOpened()) {
					return;
				}

				Runnable onAnnotationList = pdfv.getOnAnnotationList();

				if (onAnnotationList != null) {
					onAnnotationList.run();
				}
			}
		});
	}
	
	/**
	 * One global flag backs every palm rejection command, but each command updates only its own
	 * activation state on press.
	 */
	public static ToolMenuCommand forAnnotationPalmRejection(final PDFView pdfv) {
		final ToolMenuCommand palmRejectionCommand = new ToolMenuCommand(iconView(pdfv.getContext(), "palmRejection"),
				"PalmRejection", null);

		palmRejectionCommand.setAction(new Runnable() {
			@Override
			public void run() {
				if (!pdfv.isOpened()) {
					return;
				}

				LibConfiguration.PALM_REJECTION = !LibConfiguration.PALM_REJECTION;
				palmRejectionCommand.setActivated(LibConfiguration.PALM_REJECTION);
			}
		});

		// Set at creation so a command built after the flag was toggled elsewhere starts in sync
		// with it.
		palmRejectionCommand.setActivated(LibConfiguration.PALM_REJECTION);

		return palmRejectionCommand;
	}

	/**
	 * doable is fixed when the command is built; when false, each press shows a toast and never
	 * enters edit mode.
	 */
	public static ToolMenuCommand forAnnotationToolbarEdit(final PDFView pdfv, final boolean doable) {
		final Context context = pdfv.getContext();

		View icon = iconView(context, "setting2");

		return new ToolMenuCommand(icon, "edit", new Runnable() {
			@Override
			public void run() {
				if (!doable) {
					Toast.makeText(context, "It is unable to edit the toolbar", Toast.LENGTH_SHORT).show();
					return;
				}

				pdfv.setAnnotationToolbarEditMode(true);
			}
		});
	}

	public static ToolMenuCommand forFileSaveAs(final PDFView pdfv) {
		return new ToolMenuCommand(iconView(pdfv.getContext(), "save"), "SaveAs", new Runnable() {
			@Override
			public void run() {
				if (!pdfv.isOpened()) {
					return;
				}

				pdfv.uiSaveAs(true, null);
			}
		});
	}

	public static ToolMenuCommand forFileShare(final PDFView pdfv) {
		return new ToolMenuCommand(iconView(pdfv.getContext(), "share"), "Share", new Runnable() {
			@Override
			public void run() {
				if (!pdfv.isOpened()) {
					return;
				}

				// The file is sent as a binary share only when isAssigned accepts the current
				// path; otherwise the press does nothing.
				if (AssignChecker.isAssigned(pdfv.getPdfPath())) {
					ActivityUtil.sendBinaryFile(pdfv.getContext(), new File(pdfv.getPdfPath()));
				}
			}
		});
	}

	public static ToolMenuCommand forQuizDegrade(final PDFView pdfv) {
		return new ToolMenuCommand(iconView(pdfv.getContext(), "quiz_degrade"), "QuizDegrade",
		new Runnable() {
			@Override
			public void run() {
				if (!pdfv.isOpened()) {
					return;
				}

				pdfv.getQuizService().uiUnmarkGrade(pdfv.getContext(), null);
			}
		});
	}

	/**
	 * The caller supplies the action as is; unlike the PDFView overload, nothing checks whether a
	 * document is open.
	 */
	public static ToolMenuCommand forQuizGrade(Context context, Runnable aRunnable) {
		return new ToolMenuCommand(iconView(context, "quiz_grade"), "QuizGrade", aRunnable);
	}

	public static ToolMenuCommand forQuizGrade(final PDFView pdfv) {
		return new ToolMenuCommand(iconView(pdfv.getContext(), "quiz_grade"), "QuizGrade", new Runnable() {
			@Override
			public void run() {
				if (!pdfv.isOpened()) {
					return;
				}

				pdfv.getQuizService().uiMarkGrade(pdfv.getContext(), null);
			}
		});
	}

	/**
	 * These scrap commands start their mode without checking isOpened or clearing selections.
	 */
	public static ToolMenuCommand forScrapFree(final PDFView pdfv) {
		Context context = pdfv.getContext();

		return new ToolMenuCommand(iconView(context, "scrap_free"), Message.SCRAP_FREE, new Runnable() {
			@Override
			public void run() {
				pdfv.addScrapFreeManagedStart();
			}
		});
	}

	public static ToolMenuCommand forScrapRightangle(final PDFView pdfv) {
		Context context = pdfv.getContext();

		return new ToolMenuCommand(iconView(context, "scrap_rightangled"), Message.SCRAP_ORTHOGONAL_POLYGON,
		new Runnable() {
			@Override
			public void run() {
				pdfv.addScrapRighAngledManagedStart();
			}
		});
	}

	/**
	 * Signing reuses the draw submenu with a "sign" icon; the confirmed bitmap is passed to
	 * uiSaveAs, and a null bitmap skips saving.
	 */
	public static ToolMenuCommand forSign(final PDFView pdfv) {
		return forAnnotationCreateImageDraw(pdfv, "sign", new Workable<Bitmap>() {
			@Override
			public void work(Bitmap aBitmap) {
				if (aBitmap != null) {
					pdfv.uiSaveAs(new WorkHandler<File>() {
						@Override
						public void work(final File aSavedFile) {
							// A null saved file ends the flow, so nothing is written or attached.
							if (aSavedFile == null) {
								return;
							}

							Runnable afterWork = new Runnable() {
								@Override
								public void run() {
									pdfv.addAnnotationFileAttachmentStart(aSavedFile.getAbsolutePath());

									pdfv.uiRefresh();
								}
							};

							// The PDF is saved to the chosen path and afterWork is passed along,
							// which starts a file attachment with that file's absolute path and
							// refreshes the view.
							pdfv.savePdf(aSavedFile.getPath(), afterWork);
						}
					}, aBitmap);
				}
			}
		});
	}
}
