; Boot script: GameConfig runs main. Each logo step suspends it until LogoScreen reports its
; zOrder: 1001 resumes, 1002 resumes and removes the logo.
func main 0
	callapi main.toLogo
	push 255
	push 255
	push 255
	callapi main.setLogoBgColor
	push "/logo.png"
	push 30                         ; frames shown
	push 1001
	callapi main.addImageLogo
	push 0
	push 0
	push 0
	callapi main.setLogoBgColor
	push 1002
	callapi main.addMusicLogo       ; "music on?": left soft yes, right soft no
	push "/gamess/menu.s"
	callapi main.toMenu
	ret
